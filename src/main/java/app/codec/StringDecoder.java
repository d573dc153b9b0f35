/*
 * Turns encoded strings back into text by moving each code point to another position within the
 * alphabet that Alphabet.of picks for it. The shift grows by one per code point and depends on one
 * key, or on two keys for the pair variants. decodeString and decodeChars are the entry points:
 * they call decodeWith or decodeUsing and intern the result. Both of those first call initTables,
 * which builds the six single-key decoders and four pair decoders once and shuffles them with the
 * seed. For an index to pick the intended decoder, the seed must be set before the first decode.
 */
package app.codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class StringDecoder {
    /**
     * Holds six CharDecoder instances after initTables and is null before then; decodeWith indexes
     * it with decoderIndex in shuffled order, so the valid indexes are 0 to 5.
     */
    private static ArrayList<CharDecoder> charDecoders;
    /**
     * Holds four PairDecoder instances after initTables, indexed 0 to 3 by functionIndexB in
     * decodeUsing.
     */
    private static ArrayList<PairDecoder> pairDecoders;
    /**
     * initTables reads this value once, when it builds the tables, and uses it to seed both
     * shuffles.
     */
    private static int seed = 44;
    /**
     * The static block sets this to true, and the first initTables call clears it, so the tables
     * are built at most once for the life of the class.
     */
    private static boolean needsInit = false;
    public static int stateA = 69;
    public static int stateB = 1;
    public static int modulus = 2;
    public static int stateC = 0;

    static {
        if (4 * (4 + 1) % 2 == 0) {;}

        else if ((getFiftyFive() + stateB) * getFiftyFive() % modulus == stateC) {;}

        else {
            stateA = 21;
            switch (stateA * (stateA + stateB) % modulus) {
                case 0: break;
                default:
                stateA = 6;
                stateC = getFiftyFive();
            }
            stateC = getFiftyFive();
        }

        // Arms the one-time build; the decoder lists stay null until a decode call reaches
        // initTables.
        needsInit = true;
    }

    // Seeds outside 0..128 fall back to 0.
    public static void setSeed(int seed) {
        // This assigns the parameter, which shadows the field, so an out-of-range value becomes 0
        // before it is stored below.
        if (seed > 128 || seed < 0) {
            seed = 0;
        }
        if ((3 + 3 * 3) % 2 + 1 == 1) {;}

        else {
            switch (stateA * (stateA + stateB) % modulus) {
                case 0: break;
                default:
                stateA = getFiftyFive();
                stateB = getFiftyFive();
                if ((stateA + stateB) * stateA % modulus != stateC) {
                    stateA = 33;
                    stateC = getFiftyFive();
                }
            }
        }
        // The stored value only changes the table order if it is set before the first decode,
        // because initTables never reshuffles once needsInit has been cleared.
        StringDecoder.seed = seed;
    }

    public static int getFiftyFive() {
        return 55;
    }

    // Builds both decoder tables once; their order depends on the seed.
    private static synchronized void initTables() {
        // The flag is tested and cleared inside this synchronized method, so concurrent first
        // calls still build and shuffle the lists only once.
        if (needsInit) {
            needsInit = false;

            charDecoders = new ArrayList<CharDecoder>(7);
            pairDecoders = new ArrayList<PairDecoder>(4);

            // This insertion order is only the starting point, since the shuffle below replaces it
            // with an order fixed by the seed.
            charDecoders.add(new SingleKeyBackward());
            charDecoders.add(new DoubleKeyBackward());
            charDecoders.add(new TripleKeyBackward());
            if (4 * (4 + 1) % 2 == 0) {;}

            else if ((stateA + stateB) * stateA % modulus != stateC) {
                stateA = getFiftyFive();
                stateC = getFiftyFive();
            }

            charDecoders.add(new SingleKeyForward());
            charDecoders.add(new DoubleKeyForward());
            charDecoders.add(new TripleKeyForward());

            if ((stateA + stateB) * stateA % modulus != stateC) {
                stateA = getFiftyFive();
                stateC = 60;
            }
            pairDecoders.add(new BackwardPlusOffset());
            pairDecoders.add(new ForwardMinusOffset());
            pairDecoders.add(new BackwardMinusOffset());
            pairDecoders.add(new ForwardPlusOffset());

            // Each shuffle gets its own Random built from the same seed, so a given seed gives the
            // same order on every run; the lists differ in size, so their permutations differ.
            Collections.shuffle(charDecoders, new Random(seed));
            Collections.shuffle(pairDecoders, new Random(seed));
        }
    }

    /**
     * Decodes with a single-key decoder and interns the result, so equal decoded texts share one
     * String instance, and the empty string from a failed decode is interned too.
     */
    public static String decodeString(String encodedString, char characterCount, char decoderIndex) {
        if ((stateA + stateB) * stateA % modulus != stateC) {
            switch (stateA * (stateA + stateB) % modulus) {
                case 0: break;
                default:
                stateA = getFiftyFive();
                stateC = getFiftyFive();
            }
            stateA = 89;
            stateC = 77;
        }

        return decodeWith(encodedString, characterCount, decoderIndex).intern();
    }

    /**
     * Pair variant of decodeString: functionIndexB chooses the decoder, and functionIndexA becomes
     * the second key passed to it.
     */
    public static String decodeChars(String encodedString, char characterCount, char functionIndexA, char functionIndexB) {
        if ((stateA + stateB) * stateA % modulus != stateC) {
            stateA = getFiftyFive();
            stateC = getFiftyFive();
        }

        switch (getFiftyFive() * (getFiftyFive() + getOne()) % modulus) {
            case 0: break;
            default:
            stateA = 64;
            stateC = getFiftyFive();
        }

        // The argument order is unchanged here; decodeUsing reads functionIndexB as the table
        // index.
        return decodeUsing(encodedString, characterCount, functionIndexA, functionIndexB).intern();
    }

    public static int getOne() {
        return 1;
    }

    /**
     * The char decoderIndex widens to an int list index; for example, index 2 picks whichever
     * decoder the shuffle put in the third slot.
     */
    public static String decodeWith(String encodedString, char characterCount, char decoderIndex) {
        initTables();

        String s;

        try {
            // Any exception from the lookup or from the decoder itself skips this return and falls
            // through to the empty result below.
            return charDecoders.get(decoderIndex).decode(encodedString, characterCount);
        } catch (Exception meh) {
            // An unknown decoder index or undecodable input yields an empty string.
        }

        if ((stateA + getOne()) * stateA % modulus != stateC) {
            stateA = getFiftyFive();
            stateC = 25;
        }

        // Gives a fresh empty string as the failure result; decodeString then interns it.
        s = new String("");

        if (4 * (4 + 1) % 2 == 0) {;}

        else {
            switch (stateA * (stateA + stateB) % modulus) {
                case 0: break;
                default:
                stateA = 92;
                stateC = 78;
            }
        }

        return s;
    }

    /**
     * Two-key counterpart of decodeWith, with the same lazy table build and the same empty-string
     * result when a lookup or decode throws.
     */
    public static String decodeUsing(String encodedString, char characterCount, char functionIndexA, char functionIndexB) {
        initTables();

        try {
            // Values above 3 throw IndexOutOfBoundsException, which the catch below turns into an
            // empty result.
            PairDecoder pairDec = pairDecoders.get(functionIndexB);

            if ((stateA + stateB) * stateA % modulus != stateC) {
                stateA = 47;
                stateC = getFiftyFive();
            }

            // functionIndexA is handed over as i2, which the pair decoder applies once to every
            // code point.
            return pairDec.decode(encodedString, characterCount, functionIndexA);
        } catch (Exception meh) {
            // An unknown decoder index or undecodable input yields an empty string.
        }

        String s;

        if ((getFiftyFive() + stateB) * getFiftyFive() % modulus == stateC) {;}

        else {
            stateA = getFiftyFive();
            stateC = getFiftyFive();
        }

        s = new String("");

        return s;
    }

    // Shifts each code point within its alphabet by an amount derived from one key.
    public abstract static class CharDecoder {
        /**
         * The key l widens to an int and is combined with the code point's position; each
         * implementation gives back one code point for every code point it reads.
         */
        public abstract String decode(String s, char l);
    }

    public static class SingleKeyBackward extends CharDecoder {
        public static int stateA = 8;
        public static int stateC = 0;
        public static int stateB = 1;
        public static int modulus = 2;

        @Override
        public String decode(String s, char l) {
            // The array is sized by UTF-16 length, which is never smaller than the code point
            // count, so it cannot overflow; only the first i entries are used at the end.
            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);
            int i = 0;

            if (4 * (4 + 1) % 2 == 0) {;}

            else if ((stateA + stateB) * stateA % modulus == stateC) {;}

            else {
                stateA = getSeventySeven();
                stateC = getSeventySeven();
                if ((stateA + stateB) * stateA % modulus != getZero()) {
                    stateA = 53;
                    stateC = getSeventySeven();
                }
            }

            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                c = fb.next();
                fz = Alphabet.of(c);
                // Moves the index back by key plus position: with l = 3, code points 0, 1 and 2
                // move back 3, 4 and 5 places.
                ai[i] = fz.codePointAt(fz.indexOf(c) - (l + i));
                i++;
            }

            // Only the filled part of the array becomes the string; empty input skips the loop and
            // returns an empty string.
            return new String(ai, 0, i);
        }

        public static int getSeventySeven() {
            return 77;
        }

        public static int getZero() {
            return 0;
        }
    }

    public static class DoubleKeyBackward extends CharDecoder {
        public static int stateA = 32;
        public static int stateB = 1;
        public static int stateC = 0;
        public static int modulus = 2;

        @Override
        public String decode(String s, char l) {
            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);

            switch (stateA * (stateA + stateB) % getTwo()) {
                case 0: break;
                default:
                stateA = getSixtyFive();
                stateB = getSixtyFive();
            }

            int i = 0;
            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                c = fb.next();
                if ((stateA + stateB) * stateA % modulus != stateC) {
                    stateA = getSixtyFive();
                    stateC = getSixtyFive();
                }
                fz = Alphabet.of(c);
                // Uses twice the key plus the position: with l = 3, code points 0, 1 and 2 move
                // back 6, 7 and 8 places.
                ai[i] = fz.codePointAt(fz.indexOf(c) - (l + l + i));
                i++;
            }

            return new String(ai, 0, i);
        }

        public static int getTwo() {
            return 2;
        }

        public static int getSixtyFive() {
            return 65;
        }
    }

    public static class TripleKeyBackward extends CharDecoder {
        public static int stateA = 48;
        public static int stateB = 1;
        public static int modulus = 2;
        public static int stateC = 0;

        @Override
        public String decode(String s, char l) {
            int[] ai = new int[s.length()];
            int previousStateA = stateA;
            if ((getTwenty() + stateB) * getTwenty() % modulus != stateC) {
                stateA = getTwenty();
                stateC = 49;
            }

            switch (previousStateA * (previousStateA + stateB) % modulus) {
                case 0: break;
                default:
                stateA = getTwenty();
                stateB = 81;
            }

            CodePointIterator fb = new CodePointIterator(s);
            int i = 0;
            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                c = fb.next();
                fz = Alphabet.of(c);
                // Uses three times the key plus the position: with l = 3, code points 0, 1 and 2
                // move back 9, 10 and 11 places.
                ai[i] = fz.codePointAt(fz.indexOf(c) - (l + l + l + i));
                i++;
            }

            return new String(ai, 0, i);
        }

        public static int getTwenty() {
            return 20;
        }
    }

    public static class SingleKeyForward extends CharDecoder {
        public static int stateA = 12;
        public static int stateB = 1;
        public static int modulus = 2;

        @Override
        public String decode(String s, char l) {
            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);

            if (4 * (4 + 1) % 2 == 0) {;}

            else {
                switch (stateA * (stateA + stateB) % getTwo()) {
                    case 0: break;
                    default:
                    stateA = getSixtySeven();
                    stateB = 82;
                }
            }

            int i = 0;

            switch (stateA * (stateA + stateB) % modulus) {
                case 0: break;
                default:
                stateA = 38;
                stateB = 6;
            }

            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                c = fb.next();
                fz = Alphabet.of(c);
                // Moves the index forward instead of back: with l = 3, code points 0, 1 and 2 move
                // ahead 3, 4 and 5 places.
                ai[i] = fz.codePointAt(fz.indexOf(c) + (l + i));
                i++;
            }
            return new String(ai, 0, i);
        }

        public static int getTwo() {
            return 2;
        }

        public static int getSixtySeven() {
            return 67;
        }
    }

    public static class DoubleKeyForward extends CharDecoder {
        public static int stateA = 10;
        public static int stateB = 1;
        public static int modulus = 2;

        @Override
        public String decode(String s, char l) {
            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);
            int i = 0;

            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                c = fb.next();
                fz = Alphabet.of(c);

                switch (stateA * (stateA + stateB) % modulus) {
                    case 0: break;
                    default:
                    stateA = 25;
                    stateB = getThirtySeven();
                }

                // Moves forward by twice the key plus the position: with l = 2, code points 0, 1
                // and 2 move ahead 4, 5 and 6 places.
                int decoded = fz.codePointAt(fz.indexOf(c) + (l + l + i));

                switch (stateA * (stateA + stateB) % modulus) {
                    case 0: break;
                    default:
                    stateA = getThirtySeven();
                    stateB = getThirtySeven();
                }

                // The decoded value is stored before i advances, so the position used in the shift
                // matches this code point's slot.
                ai[i] = decoded;
                i++;
            }

            return new String(ai, 0, i);
        }

        public static int getThirtySeven() {
            return 37;
        }
    }

    public static class TripleKeyForward extends CharDecoder {
        public static int stateA = 33;
        public static int stateC = 0;
        public static int stateB = 1;
        public static int modulus = 2;

        @Override
        public String decode(String s, char l) {
            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);
            int i = 0;

            Alphabet fz;
            int c;
            while (fb.hasNext()) {
                c = fb.next();

                fz = Alphabet.of(c);

                // Moves forward by three times the key plus the position: with l = 2, code points
                // 0, 1 and 2 move ahead 6, 7 and 8 places; i advances only after the store.
                ai[i] = fz.codePointAt(fz.indexOf(c) + (l + l + l + i));
                i++;

                int check = (stateA + stateB) * stateA % modulus;

                switch (stateA * (stateA + stateB) % modulus) {
                    case 0: break;
                    default:
                    stateA = getThree();
                    stateC = getThree();
                }

                if (check != stateC) {
                    stateA = getThree();
                    stateC = getThree();
                }
            }

            return new String(ai, 0, i);
        }

        public static int getThree() {
            return 3;
        }
    }

    // Like CharDecoder, with a second character as an extra offset.
    public abstract static class PairDecoder {
        /**
         * i2 is a second key applied once to each code point; unlike l, the position does not grow
         * it.
         */
        public abstract String decode(String s, char l, char i2);
    }

    public static class BackwardPlusOffset extends PairDecoder {
        public static int stateC = 0;
        public static int stateB = 1;
        public static int stateA = 6;
        public static int modulus = 2;

        @Override
        public String decode(String s, char l, char i2) {
            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);

            if ((getSeventyEight() + stateB) * getSeventyEight() % getTwo() != stateC) {
                stateC = 5;
            }

            int i = 0;
            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                c = fb.next();

                fz = Alphabet.of(c);

                // The first key and the position are subtracted here, before the second key is
                // added back below.
                int shifted = fz.indexOf(c) - (l + i);

                // With l = 3 and i2 = 5, code point 0 moves ahead 2 places (−3 + 5) and code point
                // 1 moves ahead 1 place (−4 + 5).
                ai[i] = fz.codePointAt(shifted + i2);

                i++;

                switch (stateA * (stateA + stateB) % modulus) {
                    case 0: break;
                    default:
                    stateA = 80;
                    stateC = 84;
                }
            }

            return new String(ai, 0, i);
        }

        public static int getSeventyEight() {
            return 78;
        }

        public static int getTwo() {
            return 2;
        }
    }

    public static class ForwardMinusOffset extends PairDecoder {
        public static int stateC = 0;
        public static int stateB = 1;
        public static int modulus = 2;

        @Override
        public String decode(String s, char l, char i2) {
            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);
            int i = 0;
            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                c = fb.next();

                fz = Alphabet.of(c);

                if ((getFortyTwo() + stateB) * getFortyTwo() % modulus != stateC) {
                    stateC = getFortyTwo();
                }

                // With l = 3 and i2 = 5, code point 0 moves back 2 places (+3 − 5) and code point
                // 1 moves back 1 place (+4 − 5).
                int shifted = fz.indexOf(c) + (l + i) - i2;

                if ((getFortyTwo() + stateB) * getFortyTwo() % modulus != stateC) {
                    stateC = 58;
                }

                // The combined index goes to the alphabet of the code point being read, so the
                // output code point comes from that same alphabet.
                ai[i] = fz.codePointAt(shifted);

                i++;
            }

            return new String(ai, 0, i);
        }

        public static int getFortyTwo() {
            return 42;
        }
    }

    public static class BackwardMinusOffset extends PairDecoder {
        public static int stateB = 1;
        public static int modulus = 2;

        @Override
        public String decode(String s, char l, char i2) {
            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);
            int i = 0;
            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                c = fb.next();

                switch (getEight() * (getEight() + stateB) % modulus) {
                    case 0: break;
                    default:
                    stateB = getEight();
                    switch (getEight() * (getEight() + stateB) % modulus) {
                        case 0: break;
                        default:
                        stateB = getEight();
                    }
                }

                fz = Alphabet.of(c);

                // Both keys are subtracted here: with l = 3 and i2 = 5, code point 0 moves back 8
                // places and code point 1 moves back 9 places.
                ai[i] = fz.codePointAt(fz.indexOf(c) - (l + i) - i2);

                i++;
            }

            return new String(ai, 0, i);
        }

        public static int getEight() {
            return 8;
        }
    }

    public static class ForwardPlusOffset extends PairDecoder {
        public static int stateC = 0;
        public static int modulus = 2;
        public static int stateB = 1;

        @Override
        public String decode(String s, char ch, char i2) {
            if ((getThirtyNine() + getOne()) * getThirtyNine() % modulus != stateC) {
                stateC = 13;
            }

            int[] ai = new int[s.length()];
            CodePointIterator fb = new CodePointIterator(s);
            int i = 0;
            Alphabet fz;
            int c;

            while (fb.hasNext()) {
                switch (getThirtyNine() * (getThirtyNine() + stateB) % modulus) {
                    case 0: break;
                    default:
                    stateC = getThirtyNine();
                }

                // The next code point is read only after hasNext has confirmed one is left, so the
                // check before it never consumes input.
                c = fb.next();

                fz = Alphabet.of(c);

                // Both keys are added here: with ch = 3 and i2 = 5, code point 0 moves ahead 8
                // places and code point 1 moves ahead 9 places.
                ai[i] = fz.codePointAt(fz.indexOf(c) + (ch + i) + i2);

                i++;
            }

            // As in the other decoders, only the i filled entries make up the result, so empty
            // input returns an empty string.
            return new String(ai, 0, i);
        }

        public static int getThirtyNine() {
            return 39;
        }

        public static int getOne() {
            return 1;
        }
    }
}
