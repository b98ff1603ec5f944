package io.github.noodle1983;

/**
 * Stand-in for Unity's native IL2CPP patch loader, which no registry serves. It loads no native
 * library: it only lets the host activity start.
 */
public class Boostrap {
    public static void InitNativeLibBeforeUnityPlay(String filesDir) {
    }
}
