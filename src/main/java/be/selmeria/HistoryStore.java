package be.selmeria;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide history of entered lines, ordered oldest to newest. readHistory must run first,
 * since the list is null until then.
 */
public final class HistoryStore
{
    private static List<String> history;
    private static boolean historyLoaded = false;

    /**
     * Returns a history entry, where 0 is the oldest entry and <code>size() - 1</code> is the newest entry
     * @param index the index to read at
     * @return a past entry
     */
    public static String getEntry(int index)
    {
        return history.get(index);
    }

    public static List<String> getHistory()
    {
        // Returns the live list, so changes made through it change the store.
        return history;
    }

    static void loadHistory(final Context context)
    {
        readHistory(context);
    }

    /**
     * A repeated entry moves to the newest position. At most 64 entries are kept, and the oldest
     * are dropped first.
     */
    public static void addEntry(String entry)
    {
        if (entry.length() == 0)
            return;

        // Remove the entry if it's already in the history
        history.remove(entry);

        // Add the entry at the end
        history.add(entry);

        // Restrict history list size
        while (history.size() > 64)
            history.remove(0);
    }

    static boolean readHistory(Context ctx)
    {
        // A missing file counts as loaded, empty. A read error leaves historyLoaded false, so a
        // later call resets the list to empty and reads again.
        if (historyLoaded)
            return false;

        history = new ArrayList<>();
        try
        {
            File file = new File(ctx.getFilesDir(), "hist");
            if (!file.exists())
                return historyLoaded = true;

            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    // Blank lines and repeats are skipped, and the first occurrence is kept.
                    if (line.length() != 0 && !history.contains(line))
                        history.add(line);
                }
            }
            finally
            {
                reader.close();
            }
            return historyLoaded = true;
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            return false;
        }
    }

    static boolean writeHistory(Context ctx)
    {
        try
        {
            // Overwrites the whole file with one entry per line. An entry containing a newline
            // would read back as several entries.
            File file = new File(ctx.getFilesDir(), "hist");
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            try
            {
                for (String historyLine : history)
                    writer.write(historyLine + "\n");
            }
            finally
            {
                writer.close();
            }
            return true;
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            return false;
        }
    }
}
