/*
 * Asks for a PNG destination through the system create-document picker, writes the note there with
 * NoteExporter.writePng and reports the outcome in a toast; the activity finishes after a
 * cancelled pick, a success or a failure.
 */
package com.syrifen.app

import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import com.syrifen.app.data.NoteExporter

class NoteExportActivity : ComponentActivity() {
    private val create = registerForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) {
            runCatching {
                contentResolver.openOutputStream(uri)?.use { out ->
                    NoteExporter.writePng(this, out)
                } ?: error("Cannot open destination")
            }.onSuccess { Toast.makeText(this, "Note exported", Toast.LENGTH_SHORT).show() }.onFailure {
                Toast.makeText(this, "Export failed: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
        finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launching only when there is no saved state keeps a recreated activity, such as after
        // rotation, from opening a second picker.
        if (savedInstanceState == null) create.launch("eink-note.png")
    }
}
