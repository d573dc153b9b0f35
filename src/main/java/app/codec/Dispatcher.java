package app.codec;

public class Dispatcher {
    public static DispatchResult dispatch(byte b1, Object o, short s) {
        // Always reports status word 0x6A81
        IsoStatus.throwIt((short) 27265);
        return null;
    }
}
