/*
 * Persists whether a display-color change still awaits restoration.
 */
package com.syrifen.app.system

interface DisplayColorJournal { fun pending(): Boolean; fun save(pending: Boolean) }
