class Settings
{
    private NoisyCounter counter;
    private TripleCounter timer;
    private StringChain[] names;
    private StringChain firstName;
    private StringChain secondName;
    
    private final TopListLoader owner;

    protected Settings(TopListLoader owner, int limit, long timeout, String[] levelNames, String firstName, String secondName)
    {
        boolean dirty = GameApplet.flag;
        this.owner = owner;

        counter = new NoisyCounter(limit);
        timer = new TripleCounter(timeout);
        int levels = levelNames.length;
        names = new StringChain[levels];
        for (int level = 0; level < levels; level++) {
            names[level] = new StringChain(levelNames[level]);
            if (dirty) {
                return;
            }
        }
        this.firstName = new StringChain(firstName);
        this.secondName = new StringChain(secondName);
    }
    
    protected int getLimit()
    {
        return counter.getValue();
    }

    protected long getTimeout()
    {
        return timer.getTime();
    }

    protected String[] getNames()
    {
        boolean dirty = GameApplet.flag;

        int levels = names.length;
        String[] levelNames = new String[levels];
        for (int i = 0; i < levels; i++) {
            if (dirty) {
                break;
            }
            levelNames[i] = names[i].joinParts();
        }
        return levelNames;
    }
    
    protected String getFirstName()
    {
        return firstName.joinParts();
    }
    
    protected String getSecondName()
    {
        return secondName.joinParts();
    }
}
