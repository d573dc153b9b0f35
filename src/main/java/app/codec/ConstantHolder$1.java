/*
 * Maps each ConstantHolder.Mode ordinal to a small case number (PRIMARY to 1, SECONDARY to 2) in a
 * static table that is filled once, when the class initialises.
 */
package app.codec;

/**
 * Switch map for ConstantHolder.Mode.
 */
public class ConstantHolder$1 {
    /**
     * Sized from values().length so every constant has a slot; a constant with no entry keeps 0.
     */
    public static final int[] $SwitchMap$app$codec$ConstantHolder$Mode = new int[ConstantHolder.Mode.values().length];

    public static int baseValue = 0x18;
    public static int stepValue = 0x01;
    public static int divisorValue = 0x02;

    static {
        // Each entry is guarded by NoSuchFieldError, so a constant absent at runtime leaves its
        // slot at 0 instead of failing class initialisation.
        try {
            $SwitchMap$app$codec$ConstantHolder$Mode[ConstantHolder.Mode.PRIMARY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        // With the initial values, 24 × 25 = 600 is even, so during class initialisation this
        // branch is skipped.
        if (baseValue * (baseValue + stepValue) % divisorValue != 0) {
            baseValue = 14;
            stepValue = getTwenty();
        }
        try {
            $SwitchMap$app$codec$ConstantHolder$Mode[ConstantHolder.Mode.SECONDARY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
    }

    public static int getTwenty() {
        return 0x14;
    }
}
