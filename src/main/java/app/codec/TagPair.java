package app.codec;

import kotlin.TuplesKt;

public final class TagPair extends BaseError {
    private final int firstValue;
    private final int secondValue;

    public final int getFirstValue() {
        return this.firstValue;
    }

    public final int getSecondValue() {
        return this.secondValue;
    }

    public TagPair(int firstValue, int secondValue) {
        super(Payload.Kind.TAG_PAIR, TuplesKt.to(StringDecoder.decodeString("", ':', '\u0003'), firstValue), TuplesKt.to(StringDecoder.decodeString("", '\u0006', '\u0000'), secondValue));
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
