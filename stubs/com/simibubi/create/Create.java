// Stand-in for Create's main class (not served here): the global logistics networks.
package com.simibubi.create;

import com.simibubi.create.content.logistics.packagerLink.GlobalLogisticsManager;

public final class Create {
    private Create() {}

    public static final String ID = "create";
    public static final GlobalLogisticsManager LOGISTICS = new GlobalLogisticsManager();
}
