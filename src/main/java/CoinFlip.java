/**
 * Holds one boolean inside a NoisyCounter as a random number whose remainder modulo 3 encodes it;
 * setCoin re-randomizes it under the object lock and getValue decodes it.
 */
public class CoinFlip {

    private NoisyCounter value;
    private boolean flag;

    public CoinFlip() {
        this(false);
    }

    public CoinFlip(boolean heads) {
        this.value = new NoisyCounter();
        this.setCoin(heads);
    }

    public synchronized boolean setCoin(boolean heads) {
        this.randomize(heads);
        this.flag = heads;
        return heads;
    }

    public synchronized boolean getValue() {
        return this.isHeads();
    }

    // Stores the flag as a random number that is 1 (true) or 2 (false) modulo 3, possibly mirrored to a negative value
    private void randomize(boolean heads) {
        this.value.setValue((int)(Math.random() * 2.60982681E8D) * 3 + (heads ? 1 : 2));
        if (Math.random() < 0.5D) {
            this.value.setValue(-this.value.getValue() - 1);
        }

    }

    private boolean isHeads() {
        if (this.value.getValue() >= 0) {
            return this.value.getValue() % 3 == 1;
        } else {
            // Undoes the mirroring first: -17 maps back to 16, and 16 % 3 == 1 reads as true,
            // whereas Java's -17 % 3 is -2 and would not.
            return (-this.value.getValue() - 1) % 3 == 1;
        }
    }

}
