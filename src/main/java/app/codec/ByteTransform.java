/*
 * Declares one transform that maps an input byte array to an output byte array.
 */
package app.codec;

public interface ByteTransform {

    byte[] process(byte[] input);
}
