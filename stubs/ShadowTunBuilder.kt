// Stand-in for the TUN device: under Robolectric VpnService.Builder.establish() gives null, so this
// shadow (registered in robolectric.properties) opens a plain file instead. What a test or the start
// command appends to `device` is what the tunnel reads as packets going up. Robolectric has no
// package manager service to check an excluded app against, so that call only hands the builder on.
package io.vela.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        @JvmStatic var device: File? = null
    }
}
