/*
 * Converts integer codes into a map app choice.
 */
package com.brideza.consermobile

enum class MapApp(val value: Int) {
    GoogleMap(0),
    Waze(1);
    companion object {
        infix fun toMapApp(value: Int): MapApp{
            // Any unknown code, e.g. 7, falls back to GoogleMap.
            return when(value){
                0 -> GoogleMap
                1 -> Waze
                else -> GoogleMap
            }
        }
    }
}
