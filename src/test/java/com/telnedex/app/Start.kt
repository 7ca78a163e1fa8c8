/*
 * Serves as a manual console. Because it runs as a JUnit test, the activity stays alive until
 * standard input ends.
 */
package com.telnedex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs MainActivity under Robolectric, then reads one plugin call a line from standard
 * input, `Plugin.method` and optional JSON options, and prints each reply.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Phone.install()
        val page = WebPage(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        println("Telnedex is running. Type a call, e.g. EarpieceAudio.setRoute {\"route\":\"speaker\"}")
        System.`in`.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { line ->
            val parts = line.trim().split(Regex("\\s+"), 2)
            val (plugin, method) = parts[0].split('.', limit = 2)
            println(page.call(plugin, method, parts.getOrElse(1) { "{}" }))
        }
    }
}
