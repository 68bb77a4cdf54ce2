/*
 * Stand-in for SoundCloud LightCycle's LightCycles, written from the project's callers: the
 * hand-written <Host>$LightCycleBinder classes call lift, the hosts bind through bind.
 */
package com.soundcloud.lightcycle;

import java.lang.reflect.InvocationTargetException;

public final class LightCycles {

    private LightCycles() {
    }

    /**
     * Lets a cycle written for a host's supertype (or a raw cycle) be bound to the host.
     */
    @SuppressWarnings("unchecked")
    public static <S, T extends S> DefaultActivityLightCycle<T> lift(DefaultActivityLightCycle<S> lightCycle) {
        return (DefaultActivityLightCycle<T>) lightCycle;
    }

    /**
     * Calls the static bind(host) of the class named <host class>$LightCycleBinder. A host without
     * a binder has no cycles.
     */
    static void bind(Object host) {
        Class<?> hostClass = host.getClass();
        try {
            Class.forName(hostClass.getName() + "$LightCycleBinder", true, hostClass.getClassLoader())
                    .getMethod("bind", hostClass)
                    .invoke(null, host);
        } catch (ClassNotFoundException e) {
            // no binder, no cycles
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Binding the light cycles of " + hostClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(hostClass.getName() + "$LightCycleBinder has no public static bind(" + hostClass.getSimpleName() + ")", e);
        }
    }
}
