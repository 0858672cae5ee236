package icecube.display;

/**
 * Class NumberListArray.
 * Abstract base class for small sets of small data sets that will be added
 * one at a time.
 */
public abstract class NumberListArray extends DataList
{
    public NumberListArray(String title, RunInfo runInfo, RunSet runSet)
    {
        super(title, runInfo, runSet);
    }

    public abstract void add(int subset, double number);

    /**
     * Zero for every subset unless a subclass overrides it.
     */
    public double getOffset(int subset)
    {
        return 0.;
    }
}
