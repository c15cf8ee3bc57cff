public class ObfuscatedBoolean {
    // The flag is stored as the remainder modulo 3 of a random number
    private int encodedValue;

    // Plain copy of the last value set; written but never read
    private boolean checkValue = false;

    public ObfuscatedBoolean() {
        // Default to false
        this(false);
    }

    public ObfuscatedBoolean(boolean value) {
        setFlag(value);
    }

    public synchronized boolean setFlag(boolean value) {
        encode(value);

        checkValue = value;

        return value;
    }

    public synchronized boolean getFlag() {
        return decode();
    }

    private void encode(boolean value) {
        // false is stored as a random multiple of 3 plus 1, true as a random multiple of 3 plus 2
        encodedValue = (int) (Math.random() * 1.04729537E08) * 3 + (value ? 2 : 1);

        // Half of the time store the value as -n - 1; decode reverses this
        if (Math.random() < 0.5) {
            encodedValue = -encodedValue - 1;
        }
    }

    private boolean decode() {
        if (encodedValue >= 0) {
            return encodedValue % 3 == 2;
        } else {
            return (-encodedValue - 1) % 3 == 2;
        }
    }
}
