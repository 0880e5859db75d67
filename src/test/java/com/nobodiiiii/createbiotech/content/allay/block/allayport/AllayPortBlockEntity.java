// Test fake of Create: Biotech's allay port, which these tests never use.
package com.nobodiiiii.createbiotech.content.allay.block.allayport;

/**
 * Has no state or behaviour; AllayCourierTask only names this type in its signatures.
 */
public class AllayPortBlockEntity {
}
