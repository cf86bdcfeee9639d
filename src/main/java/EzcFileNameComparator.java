/*
 * Sorts file names: nulls come first, then names with fewer than three underscore-separated parts.
 * Other names are ordered by their first and second parts, ignoring case, and then by the third
 * part read as an integer, after any ".EZC" suffix in any case is removed.
 */
import java.util.Comparator;

public class EzcFileNameComparator implements Comparator {

	public EzcFileNameComparator() {
		
	}
	public int compareFileNames(String file1,String file2) {
		if (file1==null && file2==null) return(0);
		if (file1==null && file2!=null) return(-1);
		if (file1!=null && file2==null) return(1);
		
		if (file1.toUpperCase().endsWith(".EZC")) file1=file1.substring(0,file1.length()-4);
		if (file2.toUpperCase().endsWith(".EZC")) file2=file2.substring(0,file2.length()-4);
		
		String[] t1=file1.split("_");
		String[] t2=file2.split("_");
		if (t1.length<3 && t2.length<3) return(0); // Both wrongly labeled - keeping sort
		if (t1.length<3 && t2.length>=3) return(-1);
		if (t1.length>=3 && t2.length<3) return(1);

		int comp=0;
		comp=t1[0].compareToIgnoreCase(t2[0]);
		if (comp!=0) return(comp);
		comp=t1[1].compareToIgnoreCase(t2[1]);
		if (comp!=0) return(comp);
		String t1part=t1[2];
		String t2part=t2[2];
		// A third part that is not an integer counts as -1. Parts after the third are ignored, and
		// numbers compare by value, so "a_b_9.ezc" sorts before "a_b_10".
		int n1=-1; try {n1=Integer.parseInt(t1part);} catch (Exception e) {}
		int n2=-1; try {n2=Integer.parseInt(t2part);} catch (Exception e) {}
		if (n1==n2) return(0);
		if (n1<n2) return(-1);
		return(1);
	}
	@Override
	public int compare(Object arg0, Object arg1) {
		return(compareFileNames((String)arg0,(String)arg1));
	}
}
