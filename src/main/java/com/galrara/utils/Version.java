/*
 * Holds a dotted numeric version string that is checked at construction, and orders versions group
 * by group as integers. A missing trailing group counts as zero, so "1.2" equals "1.2.0", and
 * hashCode drops trailing zero groups to stay consistent with equals.
 */
package com.galrara.utils;

public class Version implements Comparable
{

    private String version;

    public final String getVersion()
    {
        return version;
    }

    public Version(String version)
    {

        if (version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Only digit groups separated by single dots are accepted, e.g. "1.10.2". A group too
        // large for an int passes this check but makes Integer.parseInt throw later.
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    public int compareVersions(Version o)
    {

        int cmp = 0;

        // A null version sorts below any version.
        if (o == null) return 1;

        String str1 = this.getVersion();
        String str2 = o.getVersion();

        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        // The shorter version is padded with zeros. "1.10" vs "1.9" gives 1 because 10 > 9
        // numerically, not as text.
        int n = Math.max(vals1.length, vals2.length);

        for (int i = 0; i < n; i++)
        {
            int num1;
            int num2;
            num1 = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
            num2 = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;

            if (num1 < num2)
            {
                cmp = -1;
                break;
            }
            else if (num1 > num2)
            {
                cmp = 1;
                break;
            }
        }
        return cmp;
    }

    @Override
    public int compareTo(Object another)
    {
        // A non-Version argument throws ClassCastException.
        return compareVersions((Version) another);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        
        if (o == null) return false;

        if (getClass() != o.getClass())
            return false;

        if (compareVersions((Version) o) == 0)
            return true;

        return false;
    }

    @Override
    public int hashCode()
    {
        // Trailing zero groups are left out, as the comparison pads with them, so "1.0" and "1"
        // hash alike.
        String[] vals = version.split("\\.");
        int n = vals.length;
        // n > 1 always keeps the first group, so "0.0" hashes like "0", to 0.
        while (n > 1 && Integer.parseInt(vals[n - 1]) == 0)
            n--;
        int hash = 0;
        for (int i = 0; i < n; i++)
            hash = 31 * hash + Integer.parseInt(vals[i]);
        return hash;
    }
}
