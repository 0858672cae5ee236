package icecube.display;

/**
 * Class NumberList.
 * Abstract base class for small data sets that will be added one at a time.
 */
public abstract class NumberList extends DataList
{
    public NumberList(String title, RunInfo runInfo, RunSet runSet)
    {
        super(title, runInfo, runSet);
    }

    public abstract void add(double number);

    /**
     * Zero unless a subclass overrides it.
     */
    public double getOffset()
    {
        return 0.;
    }
}
