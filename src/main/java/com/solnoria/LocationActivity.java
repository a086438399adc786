/*
 * Lets the user pick a server by narrowing region, then topology, then protocol through three
 * spinners, and hands the choice back to the caller through Global fields and an activity result.
 * Each spinner change refills the lists below it in that order, because fillProtocols reads the
 * topology chosen by fillTopologies and fillServers reads all three. The three selected strings
 * are the shared state: they start from the "SolnoRia" preferences, are corrected to a valid entry
 * whenever a list is refilled, and are written back only when Select is pressed. The server list
 * adapter is created on the first fill, and its sort mode, arrow icons and ping results decide the
 * order of the list.
 */
package com.solnoria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.solnoria.solnoria.R;
import com.peldevex.Global;
import com.peldevex.Servers;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as listener for its own spinners, list and clickable views, so every callback tells its
 * source apart by view id.
 */
public class LocationActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView listLocations;
    private Button btnSelect;
    private Button btnCancel;
    private ImageView btnRefresh;
    private Spinner locationSpinner;
    private Spinner topologySpinner;
    private Spinner protocolSpinner;
    private LinearLayout txtLocation;
    private LinearLayout txtPing;
    private ImageView txtLocationImage;
    private ImageView txtPingImage;

    private ArrayAdapter<String> itemsRegions;
    private ArrayAdapter<String> itemsTopology;
    private ArrayAdapter<String> itemsProto;

    private String selectedRegion;
    private String selectedTopology;
    private String selectedProto;

    /**
     * Stays null until the first fillServers call; onClick and pingServers use it, so they rely on
     * a fill having happened first.
     */
    ServerListAdapter serverListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        SharedPreferences prefs = getSharedPreferences("SolnoRia", MODE_PRIVATE);
        // These defaults apply only when nothing was saved; each value is checked against the
        // current lists before use, so a stale one falls back to the first entry.
        selectedRegion = prefs.getString("selectedRegion", "All");
        selectedTopology = prefs.getString("selectedTopology", "Shared");
        selectedProto = prefs.getString("selectedProto", "UDP");

        locationSpinner = (Spinner)findViewById(R.id.locationSpinner);
        topologySpinner = (Spinner)findViewById(R.id.topologySpinner);
        protocolSpinner = (Spinner)findViewById(R.id.portSpinner);
        listLocations = (ListView)findViewById(R.id.listLocation);
        btnSelect = (Button)findViewById(R.id.btnSelect);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnRefresh = (ImageView)findViewById(R.id.imgRefresh);
        txtLocation = (LinearLayout)findViewById(R.id.txtLocation);
        txtPing = (LinearLayout)findViewById(R.id.txtPing);
        txtLocationImage = (ImageView)findViewById(R.id.txtLocationImage);
        txtPingImage = (ImageView)findViewById(R.id.txtPingImage);

        // The ping column starts without an arrow; restoreSortMode sets the real arrows once the
        // adapter exists.
        txtPingImage.setImageResource(0);

        btnSelect.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        txtLocation.setOnClickListener(this);
        txtPing.setOnClickListener(this);

        // Select stays disabled until the server list has at least one entry or the user taps a
        // row.
        btnSelect.setEnabled(false);

        listLocations.setOnItemClickListener(this);

        //----------------- Locations
        List<String> regions = Global.servers.getRegions();
        // "All" is sorted together with the real regions, so it lands by alphabet: regions Europe
        // and Asia give All, Asia, Europe, while a region named Africa would come before it.
        regions.add("All");
        Collections.sort(regions);
        itemsRegions = new ArrayAdapter<String>(this, R.layout.simple_list_item, regions);
        locationSpinner.setAdapter(itemsRegions);

        // If the saved region is not in the list, selectedRegion falls back to the first entry,
        // which the spinner shows by default.
        boolean regionSetted = false;
        if(!selectedRegion.isEmpty()) {
            int ind = regions.indexOf(selectedRegion);
            if (ind != -1) {
                locationSpinner.setSelection(ind);
                regionSetted = true;
            }
        }
        if(!regionSetted) {
            if(itemsRegions.getCount() > 0)
                selectedRegion = itemsRegions.getItem(0);
        }

        //----------------- Topology
        itemsTopology = new ArrayAdapter<String>(this, R.layout.simple_list_item);
        topologySpinner.setAdapter(itemsTopology);

        //----------------- Protocol
        itemsProto = new ArrayAdapter<String>(this, R.layout.simple_list_item);
        protocolSpinner.setAdapter(itemsProto);

        // Listeners are attached after the initial setSelection, and each callback identifies its
        // spinner by view id.
        locationSpinner.setOnItemSelectedListener(this);
        topologySpinner.setOnItemSelectedListener(this);
        protocolSpinner.setOnItemSelectedListener(this);

           }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Rebuilds the topology list for selectedRegion and keeps the previous topology if that region
     * still offers it; otherwise it takes the first sorted entry, and an empty list leaves an
     * empty string. For example, with Shared saved and a region offering only Private and
     * Dedicated, selectedTopology becomes Dedicated.
     */
    private void fillTopologies() {
        List<String> topologies = Global.servers.getTopologiesByRegion(selectedRegion);
        Collections.sort(topologies);
        itemsTopology.clear();
        itemsTopology.addAll(topologies);

        if(itemsTopology.getCount() > 0) {
            // The index is looked up in the sorted list, which has the same order as the adapter
            // just filled from it.
            int ind = topologies.indexOf(selectedTopology);
            if(ind != -1) {
                topologySpinner.setSelection(ind);
                selectedTopology = itemsTopology.getItem(ind);
            } else {
                selectedTopology = itemsTopology.getItem(0);
            }
        } else {
            selectedTopology = "";
        }
    }

    /**
     * Same rule as fillTopologies, applied to the protocols for the chosen region and topology; it
     * must run after fillTopologies so that selectedTopology is already valid.
     */
    private void fillProtocols() {
        List<String> protocols = Global.servers.getProtocolsByRegionTopology(selectedRegion, selectedTopology);
        Collections.sort(protocols);
        itemsProto.clear();
        itemsProto.addAll(protocols);

        if(itemsProto.getCount() > 0) {
            int ind = protocols.indexOf(selectedProto);
            if(ind != -1) {
                protocolSpinner.setSelection(ind);
                selectedProto = itemsProto.getItem(ind);
            } else {
                selectedProto = itemsProto.getItem(0);
            }
        } else {
            selectedProto = "";
        }
    }

    /**
     * Loads the servers matching all three selections, selects the first row when any exist, then
     * sorts and starts pings.
     */
    private void fillServers() {
        List<Servers.ServerDescr> servers = Global.servers.getServers(selectedRegion, selectedTopology, selectedProto);

        // The adapter is built once; later calls swap its contents, and only the first call
        // restores the saved sort mode and arrow icons.
        if(serverListAdapter == null) {
            serverListAdapter = new ServerListAdapter(this, servers);
            listLocations.setAdapter(serverListAdapter);

            restoreSortMode();
        } else {
            serverListAdapter.clear();
            serverListAdapter.addAll(servers);
        }
        // Select is enabled only when there is a server to return; -1 marks that nothing is
        // selected.
        if (serverListAdapter.getCount() > 0) {
            serverListAdapter.setSelectedItem(0);
            serverListAdapter.notifyDataSetChanged();
            btnSelect.setEnabled(true);
        } else {
            serverListAdapter.setSelectedItem(-1);
            serverListAdapter.notifyDataSetChanged();
            btnSelect.setEnabled(false);
        }

        // Sorting runs before pinging, so the list is first ordered by the ping values it already
        // has; each finished ping sorts again.
        sortServers();
        pingServers();
    }

    //---------------------- spinners ---------------------------------

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // A region change invalidates topology and protocol, so all three lower levels are
        // refilled in order; a topology change refills protocols and servers, and a protocol
        // change only the servers.
        if(parent.getId() == R.id.locationSpinner) {
            selectedRegion = locationSpinner.getSelectedItem().toString();
            fillTopologies();
            fillProtocols();
            fillServers();
        } else if(parent.getId() == R.id.topologySpinner) {
            selectedTopology = topologySpinner.getSelectedItem().toString();
            fillProtocols();
            fillServers();
        } else if(parent.getId() == R.id.portSpinner) {
            selectedProto = protocolSpinner.getSelectedItem().toString();
            fillServers();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Tapping a row marks it as the one Select will return and enables the button even if it
        // was disabled.
        serverListAdapter.setSelectedItem(position);
        serverListAdapter.notifyDataSetChanged();
        btnSelect.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // The selection is published through Global before finishing, so the caller reads Global
        // rather than the empty result Intent.
        if(v.getId() == R.id.btnSelect) {
            Intent intent = new Intent();

            Global.selectedServer = serverListAdapter.getSelectedServer();

            // Topology and protocol names are turned into their types, and getRandomPort on the
            // chosen server supplies a port for that pair.
            Global.selectedTopology = Servers.getTopologyTypeByName(selectedTopology);
            Global.selectedProtocol = Servers.getProtocolTypeByName(selectedProto);
            Global.selectedPort = Global.selectedServer.getRandomPort(Global.selectedTopology, Global.selectedProtocol);

            // commit writes synchronously, so the choices are stored before the activity closes
            // and are read back as defaults next time.
            SharedPreferences.Editor editor = getSharedPreferences("SolnoRia", MODE_PRIVATE).edit();
            editor.putString("selectedRegion", selectedRegion);
            editor.putString("selectedTopology", selectedTopology);
            editor.putString("selectedProto", selectedProto);
            editor.commit();

            saveSortMode();

            setResult(RESULT_OK, intent);
            finish();
        } else if(v.getId() == R.id.btnCancel) {
            // Cancel still keeps the sort mode but leaves the saved spinner selections unchanged.
            saveSortMode();
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if(v.getId() == R.id.imgRefresh) {
            // Refresh pings again any listed server whose ping is not already running.
            pingServers();
        } else if(v.getId() == R.id.txtLocation) {
            // Tapping the location header flips between A-Z and Z-A; coming from a ping sort it
            // clears the ping arrow and starts at A-Z.
            if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.LOCATION_AZ) {
                serverListAdapter.setSortMode(ServerListAdapter.SortMode.LOCATION_ZA);
                txtLocationImage.setImageResource(R.drawable.sort_za);
            } else if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.LOCATION_ZA) {
                serverListAdapter.setSortMode(ServerListAdapter.SortMode.LOCATION_AZ);
                txtLocationImage.setImageResource(R.drawable.sort_az);
            } else {
                txtPingImage.setImageResource(0);
                serverListAdapter.setSortMode(ServerListAdapter.SortMode.LOCATION_AZ);
                txtLocationImage.setImageResource(R.drawable.sort_az);
            }

            sortServers();
        } else if(v.getId() == R.id.txtPing) {
            // The ping header works the same way for ping order and clears the location arrow when
            // switching over.
            if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.PING_AZ) {
                serverListAdapter.setSortMode(ServerListAdapter.SortMode.PING_ZA);
                txtPingImage.setImageResource(R.drawable.sort_za);
            } else if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.PING_ZA) {
                serverListAdapter.setSortMode(ServerListAdapter.SortMode.PING_AZ);
                txtPingImage.setImageResource(R.drawable.sort_az);
            } else {
                txtLocationImage.setImageResource(0);
                serverListAdapter.setSortMode(ServerListAdapter.SortMode.PING_AZ);
                txtPingImage.setImageResource(R.drawable.sort_az);
            }

            sortServers();
        }
    }

    /**
     * The mode is stored as a string so restoreSortMode can read it back through
     * setSortModeAsString.
     */
    private void saveSortMode() {
        SharedPreferences.Editor editor = getSharedPreferences("SolnoRia", MODE_PRIVATE).edit();
        editor.putString("sortMode", serverListAdapter.getCurSortModeAsString());
        editor.commit();
    }

    private void restoreSortMode() {
        // Without a saved mode the list sorts by location A-Z; each branch shows the arrow on the
        // active column and clears the other.
        String sortMode = getSharedPreferences("SolnoRia", MODE_PRIVATE).getString("sortMode", "LOCATION_AZ");
        serverListAdapter.setSortModeAsString(sortMode);

        if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.LOCATION_AZ) {
            txtLocationImage.setImageResource(R.drawable.sort_az);
            txtPingImage.setImageResource(0);
        } else if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.LOCATION_ZA) {
            txtLocationImage.setImageResource(R.drawable.sort_za);
            txtPingImage.setImageResource(0);
        } else if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.PING_AZ) {
            txtPingImage.setImageResource(R.drawable.sort_az);
            txtLocationImage.setImageResource(0);
        } else if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.PING_ZA) {
            txtPingImage.setImageResource(R.drawable.sort_za);
            txtLocationImage.setImageResource(0);
        }
    }

    private void sortServers() {
        // The comparator reads the current mode on every comparison, so a mode change takes effect
        // on the next sortServers call.
        serverListAdapter.sort(new Comparator<Servers.ServerDescr>() {
            @Override
            public int compare(Servers.ServerDescr lhs, Servers.ServerDescr rhs) {
                if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.LOCATION_AZ) {
                    return lhs.location.compareTo(rhs.location);
                } else if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.LOCATION_ZA) {
                    return rhs.location.compareTo(lhs.location);
                } else if(serverListAdapter.getCurSortMode() == ServerListAdapter.SortMode.PING_AZ) {
                    // Ping values are compared explicitly instead of subtracted; with pings 30 and
                    // 80, PING_AZ returns -1 and puts 30 first.
                    long p1 = lhs.getPingTime(); long p2 = rhs.getPingTime();
                    return (p1 > p2 ? 1 : (p1 == p2 ? 0 : -1));
                } else {
                    long p1 = lhs.getPingTime(); long p2 = rhs.getPingTime();
                    return (p2 > p1 ? 1 : (p2 == p1 ? 0 : -1));
                }
            }
        });
    }

    /**
     * Starts one PingServer for each listed server whose ping is not already in progress, so
     * repeated refreshes do not stack pings on the same server.
     */
    private void pingServers() {
        for(int i = 0;i < serverListAdapter.getCount();i++) {
            Servers.ServerDescr sd = serverListAdapter.getItem(i);

            if(!sd.getPingedNow()) {
                PingServer pingServer = new PingServer(sd, new PingServer.OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted() {

                        // Each completed ping redraws the rows and sorts again, so a ping-sorted
                        // list reorders as results arrive.
                        serverListAdapter.notifyDataSetChanged();
                        sortServers();
                    }

                });

                pingServer.execute();
            }
        }
    }}
