package jp.ixveno.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen comes from IxvenoRoot; savedInstanceState only reaches super.
        setContent {
            IxvenoRoot()
        }
    }
}
