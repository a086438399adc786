/*
 * Backs a list of servers with rows showing location, country code, hostname, ping time and a
 * country flag, recycling row views through a ViewHolder kept in each row's tag. It tracks one
 * selected row index, highlighted in getView and returned by getSelectedServer. It stores a sort
 * mode and converts it to and from strings, but the adapter itself does not reorder the list.
 */
package com.solnoria;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnoria.solnoria.R;
import com.peldevex.Servers;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<Servers.ServerDescr> {
    private final Context context;
    private final List<Servers.ServerDescr> values;
    /**
     * -1 means no selection; setSelectedItem stores any position without checking it against the
     * list size.
     */
    private int selectedInd = -1;

    public enum SortMode {LOCATION_AZ, LOCATION_ZA, PING_AZ, PING_ZA}

    private SortMode curSortMode;

    public ServerListAdapter(Context c, List<Servers.ServerDescr> serverList) {
        // -1 stands in for a row layout resource because getView inflates server_item itself.
        super(c, -1, serverList);
        context = c;
        values = serverList;
        curSortMode = SortMode.LOCATION_AZ;
    }

    private static class ViewHolder {
        ImageView imgFlag;
        TextView txtLocation;
        TextView txtPing;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row is inflated and its child views cached in the tag; a recycled row reuses that
        // cache instead of calling findViewById again.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context.getApplicationContext());
            convertView = mInflater.inflate(R.layout.server_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imgFlag = (ImageView) convertView.findViewById(R.id.imgFlag);
            viewHolder.txtLocation = (TextView) convertView.findViewById(R.id.txtLocation);
            viewHolder.txtPing = (TextView) convertView.findViewById(R.id.txtPing);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Servers.ServerDescr sd = values.get(position);
        viewHolder.txtLocation.setText(sd.location + ", " + sd.countryCode + " [" + sd.hostname + "]");

        // Each row sets its background both ways, so a recycled row that was highlighted is reset
        // when it shows another position.
        if (position == selectedInd)
            convertView.setBackgroundColor(Color.rgb(104,31,31));
        else
            convertView.setBackgroundColor(Color.rgb(44,1,1));

        long pingTime = sd.getPingTime();

        // A ping time of zero or less shows an empty label, so servers without a measurement
        // display no number.
        if (pingTime > 0)
            viewHolder.txtPing.setText(Long.toString(pingTime) + " ms");
        else
            viewHolder.txtPing.setText("");

        // The drawable name is built from the lower-cased country code, for example DE gives
        // flag_de. getResourceId returns -1 only when the lookup throws.
        int id = getResourceId("flag_" + sd.countryCode.toLowerCase(), "drawable", context.getPackageName());

        // getIdentifier returns 0 when no matching drawable exists
        if (id != -1 && id != 0)
            viewHolder.imgFlag.setImageDrawable(context.getResources().getDrawable(id));

        return convertView;
    }

    public void setSelectedItem(int position) {
        selectedInd = position;
    }

    public Servers.ServerDescr getSelectedServer() {
        if (selectedInd != -1)
            return values.get(selectedInd);
        else
            return null;
    }

    public SortMode getCurSortMode() {
        return curSortMode;
    }

    public void setSortMode(SortMode sortMode) {
        curSortMode = sortMode;
    }

    /**
     * The returned strings equal the enum constant names, so setSortModeAsString reads them back
     * to the same mode.
     */
    public String getCurSortModeAsString() {
        if (curSortMode == SortMode.LOCATION_AZ)
            return "LOCATION_AZ";
        else if (curSortMode == SortMode.LOCATION_ZA)
            return "LOCATION_ZA";
        else if (curSortMode == SortMode.PING_AZ)
            return "PING_AZ";
        else
            return "PING_ZA";
    }

    /**
     * Any string not matching the first three names, including an empty one, selects PING_ZA.
     */
    public void setSortModeAsString(String sortMode) {
        if (sortMode.equals("LOCATION_AZ"))
            curSortMode = SortMode.LOCATION_AZ;
        else if (sortMode.equals("LOCATION_ZA"))
            curSortMode = SortMode.LOCATION_ZA;
        else if (sortMode.equals("PING_AZ"))
            curSortMode = SortMode.PING_AZ;
        else
            curSortMode = SortMode.PING_ZA;
    }

    /**
     * Returns the resource id, 0 when no resource of that name and type exists, or -1 if the
     * lookup throws; getView treats 0 and -1 alike as no flag.
     */
    public int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
        try {
            return context.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
