/*
 * Home screen that starts MyService each time it is created and offers two buttons, one opening
 * gestion_riesgos and one opening actualizar_riegos.
 */
package com.example.app_control_riesgo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    var bot_gest: Button? = null
    var bot_act: Button? = null
    lateinit var contex: Context
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Starting a service that is already running only delivers another onStartCommand, which
        // restarts its one-minute timer instead of adding a second one.
        val serviceIntent = Intent(this, MyService::class.java)
        startService(serviceIntent)

        contex=this

        bot_gest=findViewById(R.id.button_gestion_riegos)
        bot_gest!!.setOnClickListener {
            startActivity(Intent(this, gestion_riesgos::class.java))
        }
        bot_act=findViewById(R.id.button_actualizar_riegos)
        bot_act!!.setOnClickListener {
            startActivity(Intent(this, actualizar_riegos::class.java))
        }

    }

}
