/*
 * Holds one risk entry: a value, a date and a time.
 */
package com.example.app_control_riesgo

import java.io.Serializable

class riesgoclass (
    val valor : Int? = 0,
    val fecha : String? = "",
    val hora : String? = ""
    ) : Serializable {

}
