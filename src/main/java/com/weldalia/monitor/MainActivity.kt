/*
 * Starts the app as a single Compose activity. It first initializes CueAlertAppServices with the
 * application context, then enables edge-to-edge drawing, and finally sets a content tree that
 * wraps WeldaLiaApp in a language provider, the app theme and a full-size Surface.
 */
package com.weldalia.monitor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.weldalia.monitor.i18n.LanguageProvider
import com.weldalia.monitor.platform.CueAlertAppServices
import com.weldalia.monitor.ui.screens.WeldaLiaApp
import com.weldalia.monitor.ui.theme.WeldaLiaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the services are initialized before any composable in the
        // tree is composed.
        CueAlertAppServices.initialize(applicationContext)
        enableEdgeToEdge()
        setContent {
            // LanguageProvider sits outside the theme, so the theme and every screen under
            // WeldaLiaApp are composed within its scope.
            LanguageProvider {
                WeldaLiaTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        WeldaLiaApp()
                    }
                }
            }
        }
    }
}
