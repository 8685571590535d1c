package play.me.hihello.app.di

import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import play.me.hihello.app.bluetooth.DeviceRepository

/** What the Bluetooth services take from Koin (they are created by the system, not by Koin). */
object ServiceLocator : KoinComponent {

    val appGraph = this

    val instance = this

    fun deviceRepository(): DeviceRepository = get()

    fun eventBus(): EventBus = get()

    fun busOps() = this

    fun send(event: Any) = eventBus().post(event)
}
