/*
 * Holds one lazily created instance, guarded by a lock object, and routes service binding and
 * unbinding through it. Binding first looks at the intent's explicit component. When the b_2 check
 * on that component's package returns true, it logs a warning and returns false without calling
 * bindService. Otherwise it returns the result of Context.bindService. Unbinding passes straight
 * to Context.unbindService.
 */
package com.google.android.gms.common.d;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.google.android.gms.common.util.b_2;

import java.util.Collections;
import java.util.List;

public class a_2 {
    private static a_2 b = null;
    private static final Object a = new Object();

    private a_2() {
        List emptyList = Collections.emptyList();
    }

    /**
     * The null check runs inside the lock, so two threads making the first call at the same time
     * cannot each create an instance.
     */
    public static a_2 a() {
        synchronized(a) {
            if (b == null) {
                b = new a_2();
            }
        }

        return b;
    }

    /**
     * 检查Intent指定的组件所在的应用是否处于停止状态，未指定组件时返回false
     */
    private boolean a(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents have no component, so they skip the package check and go straight to
        // bindService.
        if (component == null) {
            return false;
        } else {
            return b_2.a(context, component.getPackageName());
        }
    }

    /**
     * 解绑方法实现，直接调用内部方法即可
     */
    @SuppressLint("UntrackedBindService")
    public void a(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    public void a(Context context, ServiceConnection serviceConnection, String name, Intent intent) {
    }

    /**
     * 以Context的类名作为调用方绑定服务
     */
    public boolean a(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        // The runtime class of the Context, such as an Activity subclass, becomes the caller name.
        // The overload below accepts it, but its body never reads it.
        String callerName = context.getClass().getName();
        return a(context, callerName, intent, serviceConnection, flags);
    }

    @SuppressLint("UntrackedBindService")
    public boolean a(Context context, String className, Intent intent, ServiceConnection serviceConnection,int flags) {
        //将处于stopped状态的应用过滤掉
        if (a(context, intent)) {
            // On this branch the ServiceConnection is never handed to the system, so there is
            // nothing to unbind later.
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        } else {
            return context.bindService(intent, serviceConnection, flags);
        }
    }

    public void b(Context context, ServiceConnection serviceConnection) {
    }
}
