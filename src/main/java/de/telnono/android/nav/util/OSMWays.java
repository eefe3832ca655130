/*
 * Turns an ordered list of indexes into a shared static list of way points into a multi-line,
 * turn-by-turn street guide. Points are added with addPoint, and their indexes are then passed to
 * streetGuide. streetGuide builds one step per point, holding a distance, a turn and any crossing
 * ways, and merges consecutive straight steps along the same street. It then renders one text line
 * per step. The step list is static and is cleared on each call, so concurrent calls share it.
 */
package de.telnono.android.nav.util;

import android.content.Context;
import android.location.Location;

import cz.telsaza.dotwalker.R;

import de.telnono.android.nav.Common;
import de.telnono.android.nav.NearestList;

import java.util.ArrayList;

/**
 * get street guide by nodes and Ways parsed from OSM
 * 
 */
public class OSMWays {
	/**
	 * A way node; the id string "57_3" gives id 57 and index 3, while an id without an underscore
	 * leaves both at 0.
	 */
	public static class wpoint {
		public double	lat, lng, dref;
		public String	title;
		public int		id, index;
		
		public wpoint(String _title, double _lat, double _lng, String _id) {
			title = _title;
			lat = _lat;
			lng = _lng;
			if (_id.contains("_")) {
				String parts[] = _id.split("_");
				if (parts.length > 1) {
					// A non-numeric part throws NumberFormatException out of the constructor and
					// addPoint.
					index = Integer.parseInt(parts[1]);
					id = Integer.parseInt(parts[0]);
				}
			}
			dref = 0;
		}
		
		public double getLat() {
			return lat;
		}
	}
	
	private static class step {
		public String	name;
		public double	dist;
		public String	turn;
		public int		heading;
		public String	branch;
	}
	
	/**
	 * streetGuide reads the indexes in its list argument as positions in this list, so the list
	 * must not be cleared or reordered between addPoint and streetGuide.
	 */
	public static ArrayList<wpoint>	wayPoints	= new ArrayList<wpoint>();
	private static ArrayList<step>	steps		= new ArrayList<step>();
	
	public static void addPoint(String _title, double _lat, double _lng, String _id) {
		wpoint pnt = new wpoint(_title, _lat, _lng, _id);
		wayPoints.add(pnt);
	}
	
	/**
	 * Only the points are cleared; streetGuide clears the steps itself.
	 */
	public static void clear() {
		wayPoints.clear();
	}
	
	/**
	 * get turn direction from the bearing from -> via and the bearing via -> to
	 * 
	 * @return turn description
	 */
	private static String getTurn(double fromLat, double fromLng, double viaLat, double viaLng, double toLat, double toLng, boolean hideWords) {
		Location locFrom = new Location("");
		Location locVia = new Location("");
		Location locTo = new Location("");
		locFrom.setLatitude(fromLat);
		locFrom.setLongitude(fromLng);
		locVia.setLatitude(viaLat);
		locVia.setLongitude(viaLng);
		locTo.setLatitude(toLat);
		locTo.setLongitude(toLng);
		// Both bearings are in degrees from Location.bearingTo: the heading used to arrive at the
		// via point and the heading used to leave it.
		float bearingToVia = locFrom.bearingTo(locVia);
		float bearingFromVia = locVia.bearingTo(locTo);
		return Common.GetTurn(bearingToVia, bearingFromVia, hideWords);
	}
	
	public static double	lastPount1_dist, lastPount2_dist;
	
	/*
	 * @param list - points indexes
	 * @param act - context
	 * @return
	 */
	public static String streetGuide(Context act, ArrayList<Integer> list, double startLat, double startLng) {
		String name = "", turn = "", headingTurn = "";
		double dist = 0;
		step tmpStep = null;
		steps.clear();
		// stage reported on error: 1 = building steps, 2 = building text
		int stage = 1;
		try {
			// Each point becomes one step, whose dist is the length of the leg that ends at that
			// point.
			for (int i = 0; i < list.size(); i++) {
				int pl = list.get(i);
				name = wayPoints.get(pl).title;
				dist = 0;
				tmpStep = new step();
				
				// first point - from actual position
				if (i == 0) {
					// The first leg is measured from the current position in NearestList, not from
					// startLat/startLng.
					dist = Common.Distance(wayPoints.get(pl).lat, wayPoints.get(pl).lng, NearestList.moveLat, NearestList.moveLng);
					int headingTo = Common.GetHeading(wayPoints.get(pl).lat, wayPoints.get(pl).lng);
					// A heading of 0 adds no clock-dial hint to the first line.
					if (headingTo != 0)
						headingTurn = Common.turnFromHourDial(headingTo);
					if ((i + 1) < list.size())
						turn = getTurn(NearestList.moveLat, NearestList.moveLng, wayPoints.get(pl).lat, wayPoints.get(pl).lng, wayPoints.get(list.get(i + 1)).lat, wayPoints.get(list.get(i + 1)).lng, true);
					else
						turn = "";
				} else {
					
					// The last point has no next point, so it gets no turn.
					if (i == (list.size() - 1)) {
						if (i > 0) {
							dist = Common.Distance(wayPoints.get(pl).lat, wayPoints.get(pl).lng, wayPoints.get(list.get(i - 1)).lat, wayPoints.get(list.get(i - 1)).lng);
						}
						turn = "";
					} else {
						
						if (i > 0) {
							turn = getTurn(wayPoints.get(list.get(i - 1)).lat, wayPoints.get(list.get(i - 1)).lng, wayPoints.get(pl).lat, wayPoints.get(pl).lng, wayPoints.get(list.get(i + 1)).lat, wayPoints.get(list.get(i + 1)).lng, true);
							dist = Common.Distance(wayPoints.get(pl).lat, wayPoints.get(pl).lng, wayPoints.get(list.get(i - 1)).lat, wayPoints.get(list.get(i - 1)).lng);
						} else
							turn = "";
					}
				}
				
				// get branches
				String strBranch = "";
				// Other points with the same dref but a different id count as crossing ways; each
				// neighbour of such a point that shares its way id adds ",title(turn)".
				for (int b = 0; b < wayPoints.size(); b++)
					if (wayPoints.get(pl).dref == wayPoints.get(b).dref && wayPoints.get(pl).id != wayPoints.get(b).id) {
						// 3 points
						double f_lat = startLat, f_lng = startLng;
						if (list.size() > 1 && i > 0) {
							f_lat = wayPoints.get(list.get(i - 1)).lat;
							f_lng = wayPoints.get(list.get(i - 1)).lng;
						}
						String sc = "";
						if ((b + 1) < wayPoints.size()) {
							if (wayPoints.get(b).id == wayPoints.get(b + 1).id) {
								sc = getTurn(f_lat, f_lng, wayPoints.get(pl).lat, wayPoints.get(pl).lng, wayPoints.get(b + 1).lat, wayPoints.get(b + 1).lng, false);
								strBranch += "," + wayPoints.get(b).title + "(" + sc + ")";
							}
						}
						sc = "";
						if (b - 1 > -1) {
							if (wayPoints.get(b).id == wayPoints.get(b - 1).id) {
								sc = getTurn(f_lat, f_lng, wayPoints.get(pl).lat, wayPoints.get(pl).lng, wayPoints.get(b - 1).lat, wayPoints.get(b - 1).lng, false);
								strBranch += "," + wayPoints.get(b).title + "(" + sc + ")";
							}
						}
					}
				
				tmpStep.name = name;
				tmpStep.dist = dist;
				tmpStep.turn = turn;
				tmpStep.branch = strBranch;
				String s_goahead = Common.GetAppString(R.string.route_goahead);
				
				// unite steps
				if (steps.size() > 0) {
					step lastStep = steps.get(steps.size() - 1);
					// Merge example: the last step is "Main", go ahead, 40 with no branch, and the
					// new step is "Main", turn "", 25. The last step is removed and one step
					// "Main" of 65 with turn "" stays.
					if (lastStep.turn.equals(s_goahead)) {
						if (tmpStep.turn.equals(lastStep.turn) || tmpStep.turn.length() == 0)
							if (tmpStep.name.equals(lastStep.name)) {
								if (lastStep.branch.length() == 0) {
									tmpStep.dist += lastStep.dist;
									steps.remove(steps.size() - 1);
								}
							}
					}
				}
				
				steps.add(tmpStep);
			}
			
			stage = 2;
			String str = "";
			for (int i = 0; i < steps.size(); i++) {
				// A line reads: distance, heading hint on the first line only, then the name (with
				// the intersection label and branches when it has any), then the turn.
				str += Common.GetDistanceInfo(steps.get(i).dist, true, false) + (i == 0 ? " " + headingTurn + " " : "") + " " + (steps.get(i).branch.length() > 0 ? (Common.GetAppString(R.string.map_layer_intersection) + " " + steps.get(i).name + " " + steps.get(i).branch) : steps.get(i).name) + (steps.get(i).turn.length() > 0 ? " " + steps.get(i).turn : "") + "\n";
			}
			
			return str;
		} catch (Exception e) {
			// Any failure, such as a bad index, returns text naming the stage instead of throwing.
			return "guide " + stage + " " + e.getLocalizedMessage();
		}
	}
}
