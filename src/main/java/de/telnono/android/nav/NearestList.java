/*
 * Holds one process-wide list of named points, each with an index into another collection and a
 * distance, and sorts that list either by distance or by name. Callers Clear it, call AddPoint for
 * each point, choose an order with SortDistance or SortAlph, and then read entries by position
 * through GetTitle, GetIndex and GetDist, which follow the last sorted order. Every member is
 * static, so all callers share one list and one sort mode.
 */
package de.telnono.android.nav;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class NearestList {
    private static class PointLink implements Comparable
    {

        public PointLink(String nm, int ix , double ds)
        {
            Index= ix;
            Dist=ds;
            Name=nm;
        }

        @Override
        public int compareTo(Object o)
        {
            PointLink compareLink;
            compareLink = (PointLink) o;
            // compareTo reads the static flag that SortAlph and SortDistance set just before
            // sorting. Equal distances compare as 0, so the stable sort keeps those points in
            // insertion order. Names are lowercased and compared with the default-locale collator,
            // so "b" and "A" sort as A, b.
            if (bSortByDistance)
            {
                double compareQuantity = compareLink.Dist ;
                if ( this.Dist > compareQuantity) {return 1;}
                else
                    if (this.Dist < compareQuantity) {return -1;}
                    else return 0;
            }
            else
                return Collator.getInstance(Locale.getDefault()).compare(this.Name.toLowerCase(), compareLink.Name.toLowerCase());
        }
        //--------------------------
        private int Index;   // index of the referenced point
        private double Dist; // distance of the point
        private String Name;
    }
    //--------------------------
    private static ArrayList<PointLink> PointList = new ArrayList<PointLink>();

    public static void Clear()

    {
        PointList.clear();
    }

    public static void AddPoint(String nm, int index, double dist)
    {
        PointLink mpnt = new PointLink(nm,index,dist);
        PointList.add(mpnt);
    }

    public static int GetSize()
    {
        return PointList.size();
    }

    /**
     * Positions refer to the order of the last sort, and an index outside 0..GetSize()-1 throws.
     */
    public static String GetTitle(int index)
    {
        return PointList.get(index).Name;
    }

    public static int GetIndex(int index)
    {
        return PointList.get(index).Index;
    }

    public static double GetDist(int index)
    {
        return PointList.get(index).Dist;
    }

    public static void SortAlph()
    {
        bSortByDistance= false;
        Collections.sort(PointList);
    }

    public static void SortDistance()
    {
        bSortByDistance=true;
        Collections.sort(PointList);
    }

    public static double moveLat,moveLng;
    public static double moveLat_prev,moveLng_prev;
    public static int NearestDir;
    public static double[] head_hist={0,0,0,0};
    public static float CurrentBearing = 0;
    private static boolean bSortByDistance=true;
}
