package com.elrivan.core;

/**
 * Decimal floating point arithmetic on values packed into an int:
 * a seven digit mantissa in the upper bits and a signed decimal
 * exponent in the low seven bits.
 */
class DecimalMath {

    /**
     * Converts to the correct bit-format by ensuring the number is not
     * too large or small, and fits into the storage format.
     */
    public static int normalize(long fpreg, int offset, boolean round) {
        // At most seven mantissa digits are kept, and each division by 10 truncates rather than
        // rounds. When round is true, the exponent moves so the value is kept: 11000000 at
        // exponent 0 becomes 1100000 at exponent 1, which is 11. When round is false, the given
        // exponent already belongs to the leading digit and stays as passed.
        while (Math.abs(fpreg) > 9999999) {
            fpreg = fpreg / 10;
            if(round) {
                offset++;
            }
        }

        // A nonzero mantissa is scaled into 1000000..9999999, so each value has exactly one
        // encoding. compare() relies on this when it tests bit equality first.
        if (Math.abs(fpreg) > 0) {
            while (Math.abs(fpreg) < 1000000) {
                fpreg = fpreg * 10;
                if(round) {
                    offset--;
                }
            }
        } else {
            // Zero is always stored as the int 0, whatever exponent came in. This is why callers
            // compare against a literal 0.
            fpreg = 0;
            offset = 0;
        }

        // The exponent is stored in the low 7 bits as two's complement, so -1..-64 are kept as
        // 127..64. Usable exponents are -64..63.
        if (offset < 0) {
            offset += 128;
        }

        // 9999999 << 7 is 1279999872, which still fits an int. For example, 1 is 1000000 << 7 =
        // 128000000 and 2 is 256000000.
        return ((int) fpreg << 7) | offset;
    }


    /**
     * Converts a BASIC style integer into a DecimalMath value.
     */
    public static int fromInteger(int value) {
        // Exponent 6 puts the integer in the units place. 5 becomes 5000000 at exponent 0.
        // 12345678 becomes 1234567 at exponent 7 and loses its last digit.
        return normalize(value, 6, true);
    }

    /**
     * Converts from the internal decimal format to an integer.
     */
    public static int toInteger(int fpreg) {
        // The shift is arithmetic, so the mantissa keeps its sign.
        long v1 = fpreg >> 7;
        int v2 = fpreg&127;

        if (v2 > 63) {
            v2 -= 128;
        }
        // This is the number of digits to drop. 1.5 (1500000, exponent 0) is divided by 10 six
        // times, giving 1. -1.5 gives -1, because long division truncates toward zero.
        v2 = 6 - v2;
        while (v2 > 0) {
            v1 = v1 / 10;
            v2--;
        }
        while (v2 < 0) {
            v1 = v1 * 10;
            v2++;
        }
        
        return (int)v1;
    }


    /**
     * Formats an internal decimal value as text, using scientific
     * notation when the exponent is outside -6..6.
     */
    public static String format(int fpreg) {

        StringBuffer fmt = new StringBuffer();
        int v1 = fpreg >> 7;
        int v2 = fpreg&127;

        if (v2 > 63) {
            v2 = v2 - 128;
        }

        // determine the sign
        if (v1 < 0) {
            fmt.append('-');
            v1 = -v1;
        }

        int weight;

        weight = 1000000; // weight of the leading mantissa digit

        if ((v2 > 6) || (v2 < -6)) { //use scientific notation to show the value

            // Scientific form always prints all seven digits. 10000000 prints as "1.000000E+7".
            boolean decimal = false;

            // render whole number
            while (weight > 0) {
                int v3 = v1 / weight;
                v1 = v1 - (v3 * weight);
                fmt.append((char) ('0' + v3));
                weight = weight / 10;
                if (!decimal) {
                    decimal = true;
                    fmt.append('.');
                }
            }
            
            if (v2 < 0) {
                fmt.append('E');
            } else {
                fmt.append("E+");
            }
            fmt.append(v2);

        } else {

            // The point goes after digit number v2, and output stops two places past the units
            // once no digits remain. 5 prints "5.0" and 12.5 prints "12.5".
            if (v2 >= 0) {
                // render whole number
                while (weight > 0) {
                    int v3 = v1 / weight;
                    v1 = v1 - (v3 * weight);
                    fmt.append((char) ('0' + v3));
                    weight = weight / 10;
                    if ((v2 == 0) && (weight > 0)) {
                        fmt.append('.');
                    }
                    v2--;
                    // stop once past the decimal point and no digits remain
                    if ((v2 < -1) && (v1 == 0)) {
                        break;
                    }
                }

            } else {
                // render the decimal point
                fmt.append("0.");

                // render the decimals
                while (weight > 0) {
                    // A '0' is emitted for each step until the exponent reaches zero. 0.05
                    // (5000000, exponent -2) prints "0.05".
                    v2++;
                    if (v2 < 0) {
                        fmt.append('0');
                    } else {
                        int v3 = v1 / weight;
                        v1 = v1 - (v3 * weight);
                        fmt.append((char) ('0' + v3));
                        weight = weight / 10;
                    }

                    // trim trailing characters if the decimal has ended.
                    if (v1 == 0) {
                        break;
                    }
                }

            }
        }

        return fmt.toString();
    }


    /**
     * Parses a string into a fixed point integer.
     */
    public static int parse(String s) {

        int v1 = 0;
        int v2 = 0;
        int v4 = 1; // sign
        int v5 = -1; // decimal counter
        int v6 = 1; // sign of exponent

        int state = 0;
        //0=base
        //1=number
        //2=decimal
        //3=exponent
        //4=exponent digits

        int offset = 0;
        int length = s.length();

        while (offset < length) {
            char ch = s.charAt(offset);

            switch (state) {
                case 0:
                    // Only a leading '-' is accepted, so "+5" throws.
                    if (ch == '-') {
                        offset++;
                        v4 = -1;
                        state = 1;
                    } else if ((ch >= '0') && (ch <= '9')) {
                        // The digit is not consumed here; state 1 reads it.
                        state = 1;
                    } else {
                        state = -1;
                    }
                    break;

                case 1:
                    if ((ch >= '0') && (ch <= '9')) {
                        // v5 counts digits from the first nonzero one, giving the power of the
                        // leading digit. "123" ends with v5 = 2, which is 1.23E+2. Leading zeros
                        // leave v5 at -1.
                        if (v1 < 100000000) { // digits past the ninth only count for v5
                            v1 = (v1 * 10) + (ch - '0');
                        }
                        if (v1 != 0) {
                            v5++;
                        }
                        offset++;
                    } else if (ch == '.') {
                        state = 2;
                        offset++;
                    } else if ((ch == 'e') || (ch == 'E')) {
                        state = 3;
                        offset++;
                    } else {
                        state = -1;
                    }
                    break;

                     case 2:
                    if ((ch >= '0') && (ch <= '9')) {
                        if (v1 < 100000000) {
                            v1 = (v1 * 10) + (ch - '0');
                        }
                        // Zeros after the point that come before any nonzero digit lower the
                        // exponent. "0.05" ends with v5 = -2.
                        if (v1 == 0) {
                            v5--;
                        }
                        offset++;
                    } else if ((ch == 'E') || (ch == 'e')) {
                        state = 3;
                        offset++;
                    } else {
                        state = -1;
                    }
                    break;

                case 3:
                    // An exponent needs an explicit sign: "1E+5" parses and "1E5" throws.
                    if (ch == '+') {
                        v6 = 1;
                        offset++;
                        state = 4;
                    } else if (ch == '-') {
                        v6 = -1;
                        offset++;
                        state = 4;
                    } else {
                        state = -1;
                    }
                    break;

                case 4:
                    if ((ch >= '0') && (ch <= '9')) {
                        v2 = (v2 * 10) + (ch - '0');
                        offset++;
                    } else {
                        state = -1;
                    }
                    break;

                case -1:
                    // A rejected character sets state -1 without being consumed. The next pass
                    // therefore lands here and throws code 8.
                    throw new CalcException(8, "Bad Float: " + s);
                default:
                    state = -1;
            }
        }

        int v0 = (v1 * v4);
        // round is false because v5 plus the exponent already names the leading digit's power.
        // normalize only pads or trims the mantissa.
        return normalize(v0, v5 + (v6 * v2), false);
    }

    public static int add(int a, int b) {
        long v1 = a >> 7;
        long v2 = b >> 7;
        int v3 = a&127;
        int v4 = b&127;

        if (v3 > 63) {
            v3 = v3 - 128;
        }
        if (v4 > 63) {
            v4 = v4 - 128;
        }

        // align both mantissas to the smaller exponent
        int order = 0;
        // The operand with the larger exponent is multiplied up in a long, so no digit is lost
        // before adding. For 1000 + 0.5, 1000000 at exponent 3 becomes 10000000000 at exponent -1.
        // Adding 5000000 and normalizing gives 1000500 at exponent 3, which is 1000.5. A long holds
        // eleven such steps; past them the other operand is divided down instead.
        if (v3 > v4) {
            order = v3 - v4;
            for (int i = 0; i < order; i++) {
                if (i < 11) {
                    v1 *= 10;
                    v3--;
                } else {
                    v2 /= 10;
                    v4++;
                }
            }
        } else if (v3 < v4) {
            order = v4 - v3;
            for (int i = 0; i < order; i++) {
                if (i < 11) {
                    v2 *= 10;
                    v4--;
                } else {
                    v1 /= 10;
                    v3++;
                }
            }
        }

        long v0 = v1 + v2;
        return normalize(v0, v3, true);
    }

    public static int subtract(int a, int b) {
        long v1 = a >> 7;
        long v2 = b >> 7;
        int v3 = a&127;
        int v4 = b&127;

        if (v3 > 63) {
            v3 = v3 - 128;
        }
        if (v4 > 63) {
            v4 = v4 - 128;
        }

        // align both mantissas to the smaller exponent
        int order = 0;
        // This uses the same alignment as add().
        if (v3 > v4) {
            order = v3 - v4;
            for (int i = 0; i < order; i++) {
                if (i < 11) {
                    v1 *= 10;
                    v3--;
                } else {
                    v2 /= 10;
                    v4++;
                }
            }
        } else if (v3 < v4) {
            order = v4 - v3;
            for (int i = 0; i < order; i++) {
                if (i < 11) {
                    v2 *= 10;
                    v4--;
                } else {
                    v1 /= 10;
                    v3++;
                }
            }
        }

        long v0 = v1 - v2;
        return normalize(v0, v3, true);
    }

    public static int multiply(int a, int b) {
        long v1 = a >> 7;
        long v2 = b >> 7;
        int v3 = a&127;
        int v4 = b&127;

        if (v3 > 63) {
            v3 = v3 - 128;
        }
        if (v4 > 63) {
            v4 = v4 - 128;
        }

        // Both mantissas carry a scale of 1e6, so the product is divided by 1e6 once. The product
        // stays below about 1e14, which fits a long. For 4 * 5, 4000000 * 5000000 / 1e6 =
        // 20000000, normalized to 2000000 at exponent 1.
        long v0 = (v1 * v2) / 1000000l;
        return normalize(v0, (v3 + v4), true);
    }

    public static int divide(int a, int b) {
        long v1 = a >> 7;
        long v2 = b >> 7;
        int v3 = a&127;
        int v4 = b&127;

        if (v3 > 63) {
            v3 = v3 - 128;
        }
        if (v4 > 63) {
            v4 = v4 - 128;
        }

        // The dividend is scaled first so seven digits survive. 1 / 4 gives 250000, normalized to
        // 2500000 at exponent -1, which is 0.25. A zero divisor makes the long division throw
        // ArithmeticException, not CalcException.
        long v0 = (v1 * 1000000l) / v2;
        return normalize(v0, (v3 - v4), true);
    }

    public static int compare(int a, int b) {
        if (a == b) {
            // numbers are exactly equal
            return 0;
        } else {
            // A negative mantissa shifted left makes the whole int negative, so testing c < 0
            // reads the sign of the difference.
            int c = subtract(a, b);
            if (c < 0) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public static int negate(int a) {
        long v1 = a >> 7;
        int v2 = a&127;
        if (v2 > 63) {
            v2 = v2 - 128;
        }
        return normalize(-v1, v2, true);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // advanced numeric function support
    ////////////////////////////////////////////////////////////////////////////////////


    public static int log(int a) {

        // throw exception if calculating the log of a negative or zero
        if (compare(a, 0) <= 0) {
            throw new CalcException(6, "log(" + format(a) + ") : Invalid input");
        }

        int offset = 0;

        // compare returns 1 only when a > 1. Each division by e adds 1 to offset, since ln(a) = n
        // + ln(a / e^n), and each multiplication takes 1 off. This leaves a in [1/e, 1].
        while (compare(a, 128000000) >= 1) { // while x > 1
            a = divide(a, 347940096); //x=x/2.71828
            offset = add(offset, 128000000); // offset += 1
        }
        while (compare(a, 470885759) < 0) { // while x < 1/e = 0.3678794
            a = multiply(a, 347940096); //x=x*2.71828
            offset = subtract(offset, 128000000); // offset -= 1
        }

        // This sums the series ln(1 + k) = k - k^2/2 + k^3/3 ..., with k in (-0.64, 0].
        int k = subtract(a, 128000000); // x - 1
        int fM = k;
        // This adds 1 to the raw int, not to the value, only so that fX differs from fM and the
        // loop starts.
        int fX = k + 1;
        int l = 256000000; // 2
        int fH = negate(multiply(k, k));

        int loop =0;
        while (fM != fX) {
            fX = fM;

            fM = add(fM, divide(fH, l));
            fH = negate(multiply(fH, k));
            l = add(l, 128000000);

            // Every series loop in this class stops after at most 1002 rounds, even if the sum has
            // not settled.
            if(loop++>1000) break;
        }
        return add(offset, fM);
    }

    public static int exp (int a) {
        // e^x = 1 + x/1! + x^2/2! + x^3/3! ...
        if (compare(a, -128000000) < 0) { // x < -1, where the signs cancel badly: e^x = 1 / e^-x
            return divide(128000000, exp(negate(a)));
        }
        int fX = 0;
        int fM = 128000000; // 1
        int fH = a;
        // fH holds x^n, l holds n!, and k counts n.
        int l = 128000000;
        int k = 128000000;

        int loop =0;
        while (fX != fM) {
            fX = fM;
            fM = add(fM, divide(fH, l));

            fH = multiply(fH, a);
            k = add(k, 128000000);
            l = multiply(l, k);

            if(loop++>1000) break;
        }
        return fM;
    }

    public static int sqrt(int a) {
        if (compare(a, 0) < 0) {
            throw new CalcException(6, "sqrt(" + format(a) + ") : Invalid input");
        }
        if (a == 0) {
            return 0;
        }
        // sqrt(x) = e^(ln(x) / 2)
        return exp(divide(log(a), 256000000));
    }

    public static int power(int a, int b) {
        int k = 0;
        int p = 0;
        // A zero base gives 1 for b = 0 and 0 for b > 0; for b < 0, log refuses it.
        if (a == 0 && compare(b, 0) >= 0) {
            return (b == 0) ? 128000000 : 0;
        }
        // A positive base goes straight through e^(b ln a).
        if (compare(a, p) >= 0) {
            a = exp(multiply(log(a), b));
        } else {
            // A negative base needs a whole exponent: b minus its truncated value must be zero,
            // otherwise code 6 is thrown. pow(-2, 3) computes e^(3 ln 2) = 8 and negates it to -8
            // because 3 is odd.
            k = fromInteger(toInteger(b));
            p = subtract(b, k);
            if (compare(p, 0) != 0) {
                throw new CalcException(6, "pow(" + format(a) + "," + format(b) + ") : Invalid input");
            }
            a = exp(multiply(log(negate(a)), b));
            if ((toInteger(k) & 1) == 1) { // odd powers of a negative base are negative
                a = negate(a);
            }
        }
        return a;
    }

    public static int sin (int a){
        //value in radians
        // sin(x) = x -x^3/3! + x^5/5! ...

        a = subtract(a, multiply(fromInteger(toInteger(divide(a, 804247680))), 804247680)); // whole turns of 2pi off
        int fX = 1; // differs from fM so the loop runs at least once
        int fM = 0;
        int fH = a; // first term of the series
        int l = 128000000; // factorial denominator
        int p = 128000000; // factorial counter

        int loop =0;
        while (fX != fM) {
            fX = fM;
            fM = add(fM, divide(fH, l));
            fH = negate(multiply(fH, multiply(a, a)));

            // The denominator gains two factors per round: 1, then 1*2*3 = 6, then 6*4*5 = 120,
            // giving 3! and 5!.
            int next = add(p, 128000000);
            int partial = multiply(l, next);
            p = add(next, 128000000);
            l = multiply(partial, p);

            if(loop++>1000) break;
        }
        return fM;
    }

    public static int sinDeg(int a) {
        return sin(multiply(a, 223402238)); // deg2rad
    }

    public static int cos(int a) {
        // cos(x) = 1 - x^2/2! + x^4/4! ...
        a = subtract(a, multiply(fromInteger(toInteger(divide(a, 804247680))), 804247680)); // whole turns of 2pi off
        int fX = 0;
        int fM = 128000000; // 1
        int fH = negate(multiply(a, a));
        int l = 256000000; // 2
        int p = 256000000; // 2
        
        int loop =0;
        while (fX != fM) {
            fX = fM;
            fM = add(fM, divide(fH, l));
            fH = negate(multiply(fH, multiply(a, a)));

            // This works as in sin() but starts from 2, so l runs through 2!, 4!, 6!, and so on;
            // the first step is 2*3*4 = 24.
            int next = add(p, 128000000);
            int partial = multiply(l, next);
            p = add(next, 128000000);
            l = multiply(partial, p);

            if(loop++>1000) break;
        }
        return fM;
    }

    public static int cosDeg (int a){
        return cos(multiply(a, 223402238)); // deg2rad
    }

    public static int tan (int a){
        return divide(sin(a), cos(a));
    }

    public static int tanDeg (int a){
        return tan(multiply(a, 223402238)); // deg2rad
    }

    public static int atan(int a){
        int minusOne = negate(128000000); // neg 1
        // round is false, so the given exponent is kept. 1570796 at exponent 0 is 1.570796, and
        // 7853981 at exponent -1 below is 0.7853981.
        int halfPi = normalize(1570796l, 0, false); // pi/2
        int result = 0;

        int k1 = compare(a, minusOne);
        int k2 = compare(a, 128000000);

        // |x| = 1 is answered directly, because the series at 1 converges too slowly to settle
        // within the round cap.
        if( (k1 == 0) || (k2 == 0)) {
            result = normalize(7853981l, -1, false); //pi/4
            if (k1 == 0) {
                result = negate(result);
            }
        } else if (k1 < 0) {
            // atan(x) = -pi/2 - atan(1/x) for x < -1
            result = atanSeries(divide(128000000, a));
            result = subtract(negate(halfPi), result);
        } else if (k2 > 0) {
            // atan(x) = pi/2 - atan(1/x) for x > 1
            result = subtract(halfPi, atanSeries(divide(128000000, a)));

        } else {
            result = atanSeries(a);
        }
        return result;
    }

    // atan(x) = x - x^3/3 + x^5/5 ... for |x| < 1
    private static int atanSeries(int a) {
        int d = a;
        int loop =0;
        int fc, fo;
        fc = 0;
        fo = 128000000; // 1.00000
        int l = 128000000; // odd denominator
        // The terms shrink only for |a| < 1. atan() only ever passes such an argument.
        while (fc != fo) {
            fo = fc;
            fc = add(fc, divide(d, l));
            d = negate(multiply(d, multiply(a, a)));
            l = add(l, 256000000);
            if(loop++>1000) break;
        }
        return fc;
    }

    public static int asin (int a){
        // asin(x) = atan(x / sqrt(1 - x^2))
        int sqr = subtract(128000000, multiply(a, a));
        if (sqr == 0) {
            return multiply(a, normalize(1570796l, 0, false)); // asin(+-1) = +-pi/2
        }
        return atan(divide(a, sqrt(sqr)));
    }

    public static int asinDeg(int a) {
        return multiply(asin(a), 733385985); // 180 / pi
    }

    public static int acos (int a ){
        // pi/2 - asin(x)
        int pi = 402123904; // pi
        int k = 256000000; // 2
        return subtract(divide(pi, k), asin(a));
    }

    public static int acosDeg (int a ){
        return multiply(acos(a), 733385985); // 180 / pi
    }

    public static int atanDeg(int a) {
         return multiply(atan(a), 733385985); // 180 / pi
    }
}
