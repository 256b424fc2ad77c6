/*
 * Runs the tunnel as an Android VpnService driven by START and STOP intents. Start posts a
 * foreground notification, builds a TUN that captures all traffic except this app's, and passes
 * the descriptor and a generated config to the native loop on a background thread. tun and worker
 * hold the running tunnel so that stop can end it. Stop also runs from onDestroy and does nothing
 * harmful when the fields are already null.
 */
package io.vela.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * io.vela.app.START (extras host, port, user, pass) opens the TUN and runs the native tunnel on
 * its own thread, in the foreground; io.vela.app.STOP ends the tunnel, closes the TUN and stops.
 */
class VelaVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var worker: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "io.vela.app.START" -> start(intent)
            "io.vela.app.STOP" -> stop()
        }
        // If the process is killed, the system does not restart the service, so the tunnel only
        // comes back through a new START intent.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("vela", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "vela")
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .build())
        // The addresses and MTU that Tun2socks.buildConfig's tunnel section names; all traffic but
        // this app's own (the tunnel's SOCKS5 connection) is routed in.
        val fd = Builder().setSession(getString(R.string.app_name)).setMtu(8500)
            .addAddress(InetAddress.getByName("198.18.0.1"), 32)
            .addAddress(InetAddress.getByName("fc00::1"), 128)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addRoute(InetAddress.getByName("::"), 0)
            .addDisallowedApplication(packageName)
            .establish() ?: return stop()
        tun = fd
        val yaml = Tun2socks.buildConfig(intent.getStringExtra("host")!!, intent.getIntExtra("port", 0),
            intent.getStringExtra("user")!!, intent.getStringExtra("pass")!!)
        // nativeStart blocks until nativeQuit.
        worker = thread(name = "vela-tun") { Tun2socks.nativeStart(yaml, fd.fd) }
    }

    private fun stop() {
        // nativeQuit must come before join, because nativeStart returns only once it is told to
        // quit; joining first would wait forever.
        worker?.let { Tun2socks.nativeQuit(); it.join() }
        worker = null
        // The descriptor is closed only after the native thread has ended, so the loop never reads
        // a closed fd.
        tun?.close()
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }
}
