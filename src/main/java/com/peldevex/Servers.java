/*
 * Builds an in-memory catalogue of servers by merging a server list with per-host config entries,
 * then answers filtered queries over it. mergeServers must run first: it rebuilds servers, giving
 * each ServerDescr a list of Topology objects, each holding Protocol objects whose ports and
 * ovpnConfigs lists are index-aligned. The query methods filter by region, where "All" matches
 * everything, and compare topology and protocol by their toString names, which the static
 * ...ByName parsers turn back into enum values case-insensitively. Ping time and ping-in-progress
 * state on each server sit behind synchronized accessors so other threads can update them.
 */
package com.peldevex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Servers
{
	public Servers()
	{

	}

	public enum ProtocolType
	{
		TCP,
		UDP,
		Unknown
	}
	public enum TopologyType
	{
		Shared,
		Public,
		Modulating,
		Dedicated,
		Unknown
	}
	public class Protocol
	{
		public ProtocolType protocolType;
		/**
		 * Kept parallel with ovpnConfigs: the config at index i belongs to the port at index i,
		 * which getOvpnConfig relies on.
		 */
		public List<Integer> ports = new ArrayList<Integer>();
		public List<String> ovpnConfigs = new ArrayList<String>();

		public Protocol()
		{
		}

		/**
		 * Skips a port already present, comparing with equals rather than reference identity.
		 */
		public void addPort(Integer port)
		{
			for (Integer i : ports) {
				if (i.equals(port))
					return;
			}
			ports.add(port);
		}

		/**
		 * These strings are what getProtocolsByRegionTopology returns and what
		 * getProtocolTypeByName parses back.
		 */
		public String toString()
		{
			return
					protocolType == ProtocolType.TCP ? "TCP" :
					protocolType == ProtocolType.UDP ? "UDP" :
							"Unknown";
		}
	}

	public class Topology
	{
		public TopologyType topologyType;

		public List<Protocol> protocols = new ArrayList<Protocol>();

		public Topology()
		{

		}

		/**
		 * Query methods match the caller's topology string against this name, so a null type reads
		 * as "Unknown".
		 */
		public String toString()
		{
			return
					topologyType == TopologyType.Shared ? "Shared" :
					topologyType == TopologyType.Public ? "Public" :
					topologyType == TopologyType.Modulating ? "Modulating" :
					topologyType == TopologyType.Dedicated ? "Dedicated" :
							"Unknown";
		}

		/**
		 * Finds or creates the Protocol entry for this type, then appends port and config together
		 * so both lists stay aligned; a repeated port leaves both unchanged, and the assert only
		 * fires when assertions are enabled.
		 */
		public void addProtocolPort(ProtocolType protocolType, Integer port, String config)
		{
			Protocol protocol = null;
			for (Protocol proto : protocols) {
				if (proto.protocolType.equals(protocolType)) {
					protocol = proto;
					break;
				}
			}
			if (protocol == null) {
				protocol = new Protocol();
				protocol.protocolType = protocolType;
				protocols.add(protocol);
			}
			if (!protocol.ports.contains(port)) {
				protocol.ports.add(port);
				protocol.ovpnConfigs.add(config);
			}
			else {
				assert(false);
			}
		}
	}

	public class ServerDescr
	{
		public String countryCode;
		public String countryName;
		public String hostname;
		public String ipaddress;
		public String location;
		public String region;
		public String urlname;

		/**
		 * Read and written only through the synchronized accessors below, so updates from another
		 * thread are visible.
		 */
		private long pingTime;
		private boolean bPingedNow;

		public synchronized long getPingTime() {
			return pingTime;
		}
		public synchronized void setPingTime(long time) {
			pingTime = time;
		}
		public synchronized boolean getPingedNow() {
			return bPingedNow;
		}
		public synchronized void setPingedNow(boolean pinged) {
			bPingedNow = pinged;
		}

		public ServerDescr()
		{
			pingTime = 0;
			bPingedNow = false;	// not currently being pinged

			topologies = new ArrayList<Topology>();
		}

		/**
		 * Unknown never matches and yields null, so mergeServers adds a fresh Unknown topology for
		 * each such entry; two unrecognised entries for one host give two separate topologies.
		 */
		public Topology getTopology(TopologyType topology)
		{
			if (!topology.equals(TopologyType.Unknown)) {
				for (Topology candidate : topologies) {
					if (candidate.topologyType.equals(topology))
						return candidate;
				}
			}
			return null;
		}

		/**
		 * Walks topology, then protocol, then the port index, and returns the config at the same
		 * index; returns "" when nothing matches.
		 */
		public String getOvpnConfig(TopologyType topology, ProtocolType protocol, int port)
		{
			for (Topology t : topologies) {
				if (t.topologyType.equals(topology)) {
					for (Protocol proto : t.protocols) {
						if (proto.protocolType.equals(protocol)) {
							for (int i=0; i<proto.ports.size(); ++i) {
								if (proto.ports.get(i) == port) {
									return proto.ovpnConfigs.get(i);
								}
							}
						}
					}
				}
			}

			return "";
		}

		/**
		 * Collects every port for the pair, setting UDP ports 53 and 118 aside; for example UDP
		 * {53, 443} always yields 443.
		 */
		public int getRandomPort(TopologyType topology, ProtocolType proto)
		{
			List<Integer> ports = new ArrayList<Integer>();
			boolean udp53excluded = false;
			boolean udp118excluded = false;

			for (Topology tp : topologies) {
				if (topology.equals(tp.topologyType)) {
					for (Protocol p : tp.protocols) {
						if (proto.equals(p.protocolType)) {
							for (int port : p.ports) {
								if (proto == ProtocolType.UDP && port == 53) {
									udp53excluded = true;
								}
								else if (proto == ProtocolType.UDP && port == 118) {
									udp118excluded = true;
								}
								else {
									ports.add(port);
								}
							}
						}
					}
				}
			}

			// UDP ports 53 and 118 are only used when no other UDP port is available
			if (proto == ProtocolType.UDP && ports.size() == 0) {
				if (udp53excluded)
					ports.add(53);
				if (udp118excluded)
					ports.add(118);
			}

			Random r = new Random();
			// An empty list, when the pair has no ports, makes nextInt throw
			// IllegalArgumentException.
			int i = r.nextInt(ports.size());
			return ports.get(i);
		}

		public List<Topology> topologies;
	}

	/**
	 * Returns distinct regions in the order servers first show them.
	 */
	public List<String> getRegions()
	{
		List<String> regions = new ArrayList<String>();
		for (ServerDescr sd : servers) {
			if (!regions.contains(sd.region))
				regions.add(sd.region);
		}

		return regions;
	}

	public List<String> getTopologiesByRegion(String region)
	{
		List<String> topologies = new ArrayList<String>();
		for (ServerDescr sd : servers) {
			// "All" matches every server; region must be non-null since equals is called on it.
			if (region.equals("All") || sd.region.equals(region)) {
				for (Topology tp : sd.topologies) {
					String strTopology = tp.toString();
					if (!topologies.contains(strTopology))
						topologies.add(strTopology);
				}
			}
		}

		return topologies;
	}

	public List<String> getProtocolsByRegionTopology(String region, String topology)
	{
		List<String> protocols = new ArrayList<String>();
		for (ServerDescr sd : servers) {
			if (region.equals("All") || sd.region.equals(region)) {
				for (Topology tp : sd.topologies) {
					String strTopology = tp.toString();
					if (strTopology.equals(topology)) {
						for (Protocol proto : tp.protocols) {
							String strProto = proto.toString();
							if (!protocols.contains(strProto))
								protocols.add(strProto);
						}
					}
				}
			}
		}

		return protocols;
	}

	/**
	 * Each server is added at most once, even when several entries match. A protocol name that
	 * parses to Unknown gives an empty list, because mergeServers never stores Unknown protocols.
	 */
	public List<ServerDescr> getServers(String region, String topology, String proto)
	{
		ProtocolType protocol = getProtocolTypeByName(proto);

		List<ServerDescr> ret = new ArrayList<ServerDescr>();
		for (ServerDescr sd : servers) {
			if (region.equals("All") || sd.region.equals(region)) {
				boolean serverAdded = false;
				for (Topology tp : sd.topologies) {
					String strTopology = tp.toString();
					if (strTopology.equals(topology)) {
						for (Protocol p: tp.protocols) {
							if (!serverAdded &&
									protocol.equals(p.protocolType)) {
								ret.add(sd);
								serverAdded = true;
							}
						}
					}
				}
			}
		}

		return ret;
	}

	public ArrayList<ServerDescr> servers = new ArrayList<ServerDescr>();

	public void mergeServers(ServerAPI serverAPI, OvpnConfigs ovpnConfigs)
	{
		// Cleared first, so a repeated call rebuilds the list rather than appending duplicates.
		servers.clear();
		for (ServerAPI.ServerAPIDescr sad : serverAPI.configs)
		{
			ServerDescr s = new ServerDescr();
			s.countryCode = sad.countryCode;
			s.countryName = sad.countryName;
			s.hostname = sad.hostname;
			s.ipaddress = sad.ipaddress;
			s.location = sad.location;
			s.region = sad.region;
			s.urlname = sad.urlname;

			// add all ovpn data
			for (OvpnConfigs.OvpnConfigDescr od : ovpnConfigs.configs)
			{
				if (od.hostname.equals(sad.hostname)) {
					TopologyType tt = getTopologyTypeByName(od.topology);

					Topology t = s.getTopology(tt);
					if (t == null) {
						t = new Topology();
						t.topologyType = tt;
						s.topologies.add(t);
					}

					ProtocolType pt = getProtocolTypeByName(od.protocol);
					// entries with an unknown protocol are skipped
					if (!pt.equals(ProtocolType.Unknown)) {
						t.addProtocolPort(pt, od.port, od.ovpnConfig);
					}
				}
			}

			servers.add(s);
		}
	}

	/**
	 * Upper-cases first, so "dynamic" maps to Public; any unlisted name maps to Unknown.
	 */
	static public TopologyType getTopologyTypeByName(String name)
	{
		String t = name.toUpperCase();
		return  t.equals("SHARED") ? TopologyType.Shared :
				t.equals("PUBLIC") || t.equals("DYNAMIC") ? TopologyType.Public :
						t.equals("MODULATING") ? TopologyType.Modulating :
								t.equals("DEDICATED") ? TopologyType.Dedicated :
										TopologyType.Unknown;
	}

	/**
	 * Case-insensitive, so "udp" gives UDP; anything else gives Unknown, which mergeServers skips.
	 */
	static public ProtocolType getProtocolTypeByName(String name)
	{
		String proto = name.toUpperCase();
		return  proto.equals("TCP") ? ProtocolType.TCP :
				proto.equals("UDP") ? ProtocolType.UDP :
										ProtocolType.Unknown;
	}
}
