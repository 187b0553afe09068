/*
 * Binds to SystemlessCompService and exposes its binder interface through activeConnection. bind
 * starts one binding under a class lock and blocks its caller until onServiceConnected counts down
 * the latch, for at most 2 seconds. The bound flag stops duplicate bindService calls while a
 * connection is pending. unbind and a service disconnect both clear the state, so a later bind can
 * connect again.
 */
package com.lanrilor.core.security.wizard

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.lanrilor.util.LanriLorLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

private const val TAG = "SyslessCompDetector"

object SystemlessCompConnector {
    private var connection: SystemlessCompDetector? = null
    private var bound=false
    private lateinit var latch : CountDownLatch

    fun bind(context: Context){

        if(null== connection){
            synchronized(SystemlessCompConnector::class.java){
                if (!bound) {
                    bound=true
                    latch = CountDownLatch(1)
                    context.bindService(
                        Intent(context, SystemlessCompService::class.java),serviceConnection,
                        Context.BIND_AUTO_CREATE)
                    // The wait ends after 2000 ms even if no connection arrived, and
                    // activeConnection then stays null.
                    latch.await(2000L, TimeUnit.MILLISECONDS)
                }
            }
        }else{
            LanriLorLog.info(TAG,"Service already bounded")
        }
    }

    fun unbind(context: Context){
        if (connection != null){
            synchronized(SystemlessCompConnector::class.java){
                connection=null
                bound= false
                context.unbindService(serviceConnection)
            }
        }
    }

    /**
     * This is null until the service connects, and null again after unbind or a disconnect, so
     * callers must check it.
     */
    val activeConnection: SystemlessCompDetector?
        get() = connection

    private val serviceConnection= object: ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            connection=SystemlessCompDetector.Stub.asInterface(service)
            LanriLorLog.info(TAG,"Service Bounded")
            latch.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            connection=null
            LanriLorLog.info(TAG,"Service UnBounded")
            bound= false
        }


    }
}
