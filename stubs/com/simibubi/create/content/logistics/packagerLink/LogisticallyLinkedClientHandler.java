// Stand-in for Create (not served here): the client side that highlights links on the held item's frequency.
package com.simibubi.create.content.logistics.packagerLink;

/**
 * Empty in this stub; Create's class holds the client code that does the highlighting.
 */
public class LogisticallyLinkedClientHandler {
}
