/*
 * Tests Servers.mergeServers, which joins server descriptions from ServerAPI with config
 * descriptions from OvpnConfigs by host name into per-server topologies, protocols and ports. It
 * also tests the lookups built on that merge. Each test fills both lists directly through the
 * server and config helpers, with no network or files, then merges them into a fresh Servers.
 */
package com.peldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Built with a null argument; the tests only fill and read its configs list.
     */
    private final ServerAPI api = new ServerAPI(null);
    private final OvpnConfigs configs = new OvpnConfigs(null, null);

    /**
     * The location is set to the host name, so each server can be told apart by its host alone.
     */
    private void server(String host, String region) {
        ServerAPI.ServerAPIDescr sd = api.new ServerAPIDescr();
        sd.hostname = host;
        sd.location = host;
        sd.region = region;
        api.configs.add(sd);
    }

    private void config(String host, String topology, String protocol, int port) {
        OvpnConfigs.OvpnConfigDescr cfg = configs.new OvpnConfigDescr();
        cfg.hostname = host;
        cfg.topology = topology;
        cfg.protocol = protocol;
        cfg.port = port;
        // The config text joins the four fields with spaces, so getOvpnConfig results can be
        // checked as strings, e.g. "a Shared UDP 53".
        cfg.ovpnConfig = host + " " + topology + " " + protocol + " " + port;
        configs.configs.add(cfg);
    }

    private Servers merged() {
        Servers servers = new Servers();
        servers.mergeServers(api, configs);
        return servers;
    }

    @Test
    public void mergeSkipsUnknownProtocolsAndReadsDynamicAsPublic() {
        server("a", "Europe");
        config("a", "Dynamic", "udp", 1194);
        config("a", "Shared", "SCTP", 9);
        config("b", "Shared", "TCP", 443);
        // The config for host b has no server entry, and the test reads only server a.
        Servers.ServerDescr a = merged().servers.get(0);

        // Dynamic comes out as Public and keeps its lowercase udp port 1194. Shared still exists
        // but has no protocols, because the SCTP config is skipped.
        assertEquals(2, a.topologies.size());
        assertEquals(Servers.TopologyType.Public, a.topologies.get(0).topologyType);
        assertEquals("[1194]", a.getTopology(Servers.TopologyType.Public).protocols.get(0).ports.toString());
        assertTrue(a.getTopology(Servers.TopologyType.Shared).protocols.isEmpty());
    }

    @Test
    public void randomPortLeavesUdp53And118ForLast() {
        server("a", "Europe");
        config("a", "Shared", "UDP", 53);
        config("a", "Shared", "UDP", 1194);
        config("a", "Shared", "UDP", 118);
        config("a", "Shared", "TCP", 53);
        server("b", "Europe");
        config("b", "Shared", "UDP", 53);
        config("b", "Shared", "UDP", 118);
        Servers servers = merged();
        Set<Integer> onlyPorts = new HashSet<>();
        // Server a always yields 1194 over UDP, because 53 and 118 are held back while another
        // port exists. TCP 53 is its only TCP port. Server b has only 53 and 118, so over fifty
        // draws both are expected to appear.
        for (int i = 0; i < 50; i++) {
            assertEquals(1194, servers.servers.get(0).getRandomPort(Servers.TopologyType.Shared, Servers.ProtocolType.UDP));
            assertEquals(53, servers.servers.get(0).getRandomPort(Servers.TopologyType.Shared, Servers.ProtocolType.TCP));
            onlyPorts.add(servers.servers.get(1).getRandomPort(Servers.TopologyType.Shared, Servers.ProtocolType.UDP));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(53, 118)), onlyPorts);
    }

    @Test
    public void listsFilterByRegionWithoutDuplicates() {
        server("a", "Europe");
        config("a", "Shared", "UDP", 1194);
        config("a", "Shared", "UDP", 53);
        config("a", "Public", "UDP", 1194);
        server("b", "Asia");
        config("b", "Shared", "TCP", 443);
        Servers servers = merged();

        // Regions keep first-seen order, and the topology and protocol lists name each value once
        // even where several configs share it.
        assertEquals("[Europe, Asia]", servers.getRegions().toString());
        assertEquals("[Shared, Public]", servers.getTopologiesByRegion("All").toString());
        assertEquals("[UDP, TCP]", servers.getProtocolsByRegionTopology("All", "Shared").toString());
        // Host a has two Shared UDP ports but is counted once. "Asia" narrows the list to host b,
        // which has only TCP.
        assertEquals(1, servers.getServers("All", "Shared", "UDP").size());
        assertEquals(0, servers.getServers("Asia", "Shared", "UDP").size());
        assertEquals(1, servers.getServers("Asia", "Shared", "TCP").size());
    }

    @Test
    public void ovpnConfigMatchesTopologyProtocolAndPort() {
        server("a", "Europe");
        config("a", "Shared", "UDP", 1194);
        config("a", "Shared", "UDP", 53);
        Servers.ServerDescr a = merged().servers.get(0);

        // The lookup needs topology, protocol and port all to match; any mismatch returns the
        // empty string rather than null.
        assertEquals("a Shared UDP 53", a.getOvpnConfig(Servers.TopologyType.Shared, Servers.ProtocolType.UDP, 53));
        assertEquals("", a.getOvpnConfig(Servers.TopologyType.Shared, Servers.ProtocolType.UDP, 80));
        assertEquals("", a.getOvpnConfig(Servers.TopologyType.Shared, Servers.ProtocolType.TCP, 53));
        assertEquals("", a.getOvpnConfig(Servers.TopologyType.Public, Servers.ProtocolType.UDP, 53));
    }
}
