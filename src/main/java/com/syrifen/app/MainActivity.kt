package com.syrifen.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.syrifen.app.ui.CalmScreen
import com.syrifen.app.ui.theme.SyriFenTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "page" extra (EInkWidgets sends "Setup") picks the first page; without it, Home.
        val page = intent.getStringExtra("page") ?: "Home"
        setContent { SyriFenTheme { CalmScreen(page) } }
    }
}
