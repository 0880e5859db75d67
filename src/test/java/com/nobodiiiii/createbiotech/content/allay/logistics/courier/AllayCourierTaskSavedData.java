// Test fake of Create: Biotech's saved courier tasks.
package com.nobodiiiii.createbiotech.content.allay.logistics.courier;

import java.util.UUID;

/**
 * hasTask returns false for every id, so no task ever counts as stored.
 */
public class AllayCourierTaskSavedData {
    boolean hasTask(UUID id) { return false; }
}
