// Test fake of TaCZ's ammunition box API, which FMP only tells apart from loose rounds.
package com.tacz.guns.api.item;

public interface IAmmoBox {
}
