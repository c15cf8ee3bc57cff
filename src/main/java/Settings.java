/**
 * Holds one top-list row: a level, a score, column texts, status text and client data. The
 * constructor wraps the level in a NoisyCounter, the score in a TripleCounter, and each string in
 * its own StringChain. The getters hand back plain values through getValue and joinParts.
 * getColumns builds a new String array on each call, so callers never get the internal columns
 * array. The owning TopListLoader is kept but never read within this class.
 */
class Settings
{
    private NoisyCounter level;
    private TripleCounter score;
    private StringChain[] columns;
    private StringChain statusText;
    private StringChain clientData;
    
    private final TopListLoader owner;

    protected Settings(TopListLoader owner, int level, long score, String[] columns, String statusText, String clientData)
    {
        boolean dirty = GameApplet.flag;
        this.owner = owner;

        this.level = new NoisyCounter(level);
        this.score = new TripleCounter(score);
        int count = columns.length;
        this.columns = new StringChain[count];
        for (int i = 0; i < count; i++) {
            this.columns[i] = new StringChain(columns[i]);
            if (dirty) {
                return;
            }
        }
        this.statusText = new StringChain(statusText);
        this.clientData = new StringChain(clientData);
    }
    
    protected int getLevel()
    {
        return level.getValue();
    }

    protected long getScore()
    {
        return score.getValue();
    }

    protected String[] getColumns()
    {
        boolean dirty = GameApplet.flag;

        int count = columns.length;
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            if (dirty) {
                break;
            }
            texts[i] = columns[i].joinParts();
        }
        return texts;
    }
    
    protected String getStatusText()
    {
        return statusText.joinParts();
    }
    
    protected String getClientData()
    {
        return clientData.joinParts();
    }
}
