// Test fake of TaCZ's shooter API, which TaCZ adds to every living entity.
package com.tacz.guns.api.entity;

/**
 * A single query a shooter answers: whether its ammunition must be checked.
 */
public interface IGunOperator {
    boolean needCheckAmmo();
}
