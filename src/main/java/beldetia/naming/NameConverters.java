package beldetia.naming;

import java.util.ArrayList;

public class NameConverters
{
    private static final ArrayList<NameConverter> converters = new ArrayList<NameConverter>();
    private static final ArrayList<Integer> priorities = new ArrayList<Integer>();
    private static boolean threadLocalUsed = false;

    private static final ThreadLocal<ArrayList<NameConverter>>
        TLconverters = new ThreadLocal<ArrayList<NameConverter>>()
        {
            @Override
            public ArrayList<NameConverter> initialValue()
            {
                // Each thread starts from a copy of the global list, taken when that thread first
                // reads its list.
                return new ArrayList<NameConverter>(converters);
            }
        };

    private static final ThreadLocal<ArrayList<Integer>>
        TLpriorities = new ThreadLocal<ArrayList<Integer>>()
        {
            @Override
            public ArrayList<Integer> initialValue()
            {
                return new ArrayList<Integer>(priorities);
            }
        };


    private NameConverters()
    {
    }

    /**
     * Adds the specified converter to the standard converter list. The converters will be
     * invoked in the decreasing order of their priority.
     */
    public static synchronized void add(NameConverter converter, int priority)
    {
        int i = 0;
        // The scan skips only strictly higher priorities. A new converter therefore goes before
        // existing ones of equal priority: adding 5 to [10, 5, 5] inserts at index 1.
        for (; i < converters.size() && priority < priorities.get(i); i++) {
        }
        // Once thread-local lists are in use, the insert is made in the calling thread's list too,
        // before the global one, so a list first created here is not copied with the converter in
        // it already. Other threads' lists keep their earlier copy.
        if (threadLocalUsed) {
            TLconverters.get().add(i, converter);
            TLpriorities.get().add(i, priority);
        }
        converters.add(i, converter);
        priorities.add(i, priority);
    }

    public static synchronized void addThreadLocal(final NameConverter converter,
                                      final int priority)
    {
        // From here on, getNameConverters serves each thread its own list instead of the global
        // one.
        threadLocalUsed = true;
        ArrayList<NameConverter> tlconverters = TLconverters.get();
        ArrayList<Integer> tlpriorities = TLpriorities.get();
        int i = 0;
        for (; i < tlconverters.size() && priority < tlpriorities.get(i); i++) {
        }
        tlconverters.add(i, converter);
        tlpriorities.add(i, priority);
    }

    static final synchronized ArrayList<NameConverter> getNameConverters()
    {
        // The global list is handed out as a copy, so a later add or remove does not change it.
        return threadLocalUsed ? TLconverters.get() : new ArrayList<NameConverter>(converters);
    }

    public static synchronized boolean remove(NameConverter converter)
    {
        boolean removed = false;
        ArrayList<NameConverter> list = converters;
        ArrayList<Integer> priorities = NameConverters.priorities;
        for (int i = 0; i < list.size(); i++) {
            if (converter == list.get(i)) {
                list.remove(i);
                priorities.remove(i);
                removed = true;
                // Step back so the element that shifted into slot i is checked too. Every
                // identical instance is removed, compared by reference.
                i--;
            }
        }
        // The calling thread's list is cleaned as well. Reading it creates it if it did not exist
        // yet.
        list = TLconverters.get();
        priorities = TLpriorities.get();
        for (int i = 0; i < list.size(); i++) {
            if (converter == list.get(i)) {
                list.remove(i);
                priorities.remove(i);
                removed = true;
                i--;
            }
        }
        return removed;
    }
}
