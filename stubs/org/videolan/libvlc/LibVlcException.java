/*
 * Stand-in for LibVLC's LibVlcException: thrown when no player instance can be made.
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
