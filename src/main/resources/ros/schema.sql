-- Schema applied by CDatabaseManager when the database has no tables.
-- Columns are in the order the code writes them (COPY and positional inserts rely on it).
-- Time columns are epoch milliseconds (bigint); IP addresses and devices are numeric.

-- modulus(): floored remainder (the sign of the divisor), used by the report SQL to
-- clear the low bits of an address: dstadd-modulus(dstadd,256) is the /24 network.
create function modulus(integer, integer) returns integer immutable language sql as 'select (($1 % $2) + $2) % $2';
create function modulus(bigint, bigint) returns bigint immutable language sql as 'select (($1 % $2) + $2) % $2';
create function modulus(numeric, numeric) returns numeric immutable language sql as 'select mod(mod($1, $2) + $2, $2)';

-- ids from CDatabaseManager.getNewUniqueID() are negative: Remove Profiler acts only on ids below 1,
-- removeProfileObject on ids below -1. Device ids (ROS.getUniqueDeviceID) are positive: they name tables.
create sequence uniqueids increment by -1 start with -1000;
create sequence deviceids start with 1000;

-- ---------------------------------------------------------------------------
-- partition parents (children are created per period, device or customer)
-- ---------------------------------------------------------------------------

create table netflow (
	customerid integer,
	device numeric,
	engineid integer,
	srcadd numeric,
	dstadd numeric,
	nexthop numeric,
	inif integer,
	outif integer,
	pkts bigint,
	bytes bigint,
	firstseen bigint,
	duration bigint,
	srcport integer,
	dstport integer,
	flags integer,
	proto integer,
	tos integer,
	appid integer,
	srcas bigint,
	dstas bigint,
	userid text,
	userdomain text,
	srcmac bigint,
	dstmac bigint,
	postureid integer,
	spare integer,
	url text,
	fwextcode integer,
	fwevent integer,
	meta text
);
-- rolled-up tables: netflow_0_5 ⊂ netflow; realtime tables: netflowrt_0_5 ⊂ netflowrt ⊂ netflow
create table netflow_0_5 () inherits (netflow);
create table netflowrt () inherits (netflow);
create table netflowrt_0_5 () inherits (netflowrt);

create table flowsec (
	srcadd numeric,
	dstadd numeric,
	pkts bigint,
	bytes bigint,
	firstseen bigint,
	duration bigint,
	srcport integer,
	dstport integer,
	flags integer,
	proto integer,
	appid integer,
	srcmac bigint,
	dstmac bigint,
	postureid integer
);

create table arps (
	customerid integer,
	device numeric,
	ip numeric,
	mac bigint,
	userid text,
	domain text,
	ifindex integer,
	firstseen bigint,
	lastseen bigint
);

create table cams (
	customerid integer,
	device numeric,
	mac bigint,
	vlan integer,
	ifindex integer,
	firstseen bigint,
	lastseen bigint
);

create table events (
	customerid integer,
	device numeric,
	firstseen bigint,
	eventtype integer,
	eventsrctype integer,
	eventsrc text,
	message text,
	datatype integer,
	data text,
	datasource text,
	category text,
	confidence integer,
	severity integer,
	target text,
	country text,
	division text,
	latit text,
	longd text,
	country_src text,
	division_src text,
	latit_src text,
	longd_src text,
	country_dst text,
	division_dst text,
	latit_dst text,
	longd_dst text
);

create table searchips (
	ip numeric,
	firstseen bigint,
	device numeric,
	ifindex integer,
	flows bigint,
	userid text,
	userdomain text
);

create table interfacestats (
	device numeric,
	ifindex integer,
	firstseen bigint,
	bpsin bigint,
	bpsout bigint,
	pktsin bigint,
	pktsout bigint,
	errorsin bigint,
	errorsout bigint,
	status bigint,
	duration bigint,
	pctin bigint,
	pctout bigint
);

create table summaryinterfaces (
	customerid integer,
	device numeric,
	firstseen bigint,
	ifindex integer,
	flowsin bigint,
	flowsout bigint,
	pktsin bigint,
	pktsout bigint,
	bytesin bigint,
	bytesout bigint
);

create table summarydscp (
	device numeric,
	firstseen bigint,
	inif integer,
	outif integer,
	tos integer,
	bytes bigint,
	pkts bigint,
	flows bigint
);

create table summarytrafficgroups (
	tgid integer,
	firstseen bigint,
	srcsyn bigint,
	dstsyn bigint,
	srcflows bigint,
	dstflows bigint,
	srcpkts bigint,
	dstpkts bigint,
	srcbytes bigint,
	dstbytes bigint
);

create table summarytrafficinterfacein (
	device numeric,
	ifindex integer,
	key numeric,
	firstseen bigint,
	type integer,
	bytes bigint,
	pkts bigint,
	flows bigint
);

create table summarytrafficinterfaceout (
	device numeric,
	ifindex integer,
	key numeric,
	firstseen bigint,
	type integer,
	bytes bigint,
	pkts bigint,
	flows bigint
);

create table summarytraffic (
	device numeric,
	key numeric,
	firstseen bigint,
	type integer,
	bytes bigint,
	pkts bigint,
	flows bigint
);

create table summarygroup (
	tgid integer,
	key numeric,
	firstseen bigint,
	type integer,
	bytes bigint,
	pkts bigint,
	flows bigint
);

create table profilingstats (
	firstseen bigint,
	profileid integer,
	clients integer,
	hits bigint,
	exceptions bigint
);

create table capacitystats (
	device numeric,
	ifindex integer,
	firstseen bigint,
	inband1 integer,
	inband2 integer,
	inband3 integer,
	inband4 integer,
	outband1 integer,
	outband2 integer,
	outband3 integer,
	outband4 integer,
	samples integer,
	avgin bigint,
	avgout bigint
);

create table alliplocations (
	customerid integer,
	device numeric,
	ip numeric,
	mac bigint,
	ifindex integer,
	lastseen bigint,
	firstseen bigint
);

-- ---------------------------------------------------------------------------
-- fixed tables
-- ---------------------------------------------------------------------------

create table serverparams (
	key text,
	value text
);
insert into serverparams (key, value) values ('oldestrealtime', '0');

create table users (
	email text,
	name text,
	status integer default 1,
	settings text,
	salt text,
	password text,
	dagid integer default 1,
	type integer default 1,
	created bigint,
	createdby text
);

-- audit log of UI and API actions (CDatabaseManager.addUserEvent)
create table userevents (
	id bigserial,
	eventtime bigint,
	email text,
	remoteaddr text,
	area text,
	action text,
	details text
);

create table userldapsettings (
	email text,
	settings text
);

create table usergroups (
	name text,
	settings text
);

create table ldapgroups (
	name text,
	dagid integer default 1,
	settings text,
	created bigint,
	createdby text
);

create table ldapnestedgroups (
	name text,
	created bigint,
	createdby text
);

create table portalusers (
	id bigint,
	ipregex text,
	userregex text
);

create table multiserverbackends (
	id integer,
	host text,
	port text,
	dbname text,
	username text,
	password text,
	created bigint,
	createdby text,
	enabled boolean
);

-- MAC vendor overrides; prefixlength is in hex digits
create table macvendors (
	prefix text,
	prefixlength integer,
	vendor text
);

create table dataaccessgroups (
	dataccessroupid integer,
	name text,
	description text,
	type integer,
	entryid integer
);

create table customersettings (
	id serial,
	customerid integer,
	key text,
	settings text
);

create table customerdevicesettings (
	customerid integer,
	device numeric,
	key text,
	settings text
);

create table devices (
	customerid integer,
	uniquedeviceid integer,
	device numeric,
	ip text,
	display text,
	snmpcommunity text,
	snmpversion text,
	snmpretries text,
	snmptimeout text,
	sysdescr text,
	syslocation text,
	sysobjectid text,
	sysname text,
	snmpstate boolean,
	flowspers bigint,
	flows bigint,
	interfaces integer,
	arps integer,
	cams integer,
	lldps integer,
	storedmb bigint,
	statssaved bigint,
	visual text
);

create table deviceinterfaces (
	customerid integer,
	uniquedeviceid integer,
	device numeric,
	ifindex bigint,
	ifip bigint,
	ifmask bigint,
	name text,
	alias text,
	descr text,
	fixedname text,
	type integer,
	speedin bigint,
	speedout bigint,
	physaddress bigint,
	manualspeed boolean,
	manualalias boolean,
	manualname boolean,
	manualdesc boolean,
	interfacealarmprofile integer
);


create table attributecategories (
	id serial,
	customerid integer,
	attribtype integer,
	categoryname text,
	isunique boolean,
	lifetime bigint,
	choices text,
	url text
);

-- attribute values; the suffix is the attribute type (1 device, 2 interface, 4 MAC, 5 IP, 6 user)
create table attributevalues_1 (customerid integer, attribcategory integer, attribvalue text, lastseen bigint, key1 numeric);
create table attributevalues_2 (customerid integer, attribcategory integer, attribvalue text, lastseen bigint, key1 numeric, key2 integer);
create table attributevalues_3 (customerid integer, attribcategory integer, attribvalue text, lastseen bigint, key1 numeric);
create table attributevalues_4 (customerid integer, attribcategory integer, attribvalue text, lastseen bigint, key1 bigint);
create table attributevalues_5 (customerid integer, attribcategory integer, attribvalue text, lastseen bigint, key1 numeric);
create table attributevalues_6 (customerid integer, attribcategory integer, attribvalue text, lastseen bigint, key1 text, key2 text);

create table awsconnections (
	connectiontype text,
	name text,
	api_key text,
	api_secret text,
	api_region text,
	userid text,
	created bigint
);

create table cloudinstancetoip (
	instanceid text,
	ip numeric
);

create table blacklistsources (
	url text,
	display text,
	updateperiod bigint,
	customerprovided boolean,
	severity integer,
	confidence integer
);

create table blacklistslocalentries (
	list integer,
	entry text
);

create table definedapplications (
	customerid integer,
	id integer,
	rank integer,
	flowobject integer,
	name text,
	descr text
);

create table eventrunners (
	id integer,
	customerid integer,
	name text,
	descr text,
	script text,
	userid text,
	created bigint,
	triggertype integer
);

-- same columns in the same order as eventrunners (insert ... select *)
create table eventrunners_versioned (
	id integer,
	customerid integer,
	name text,
	descr text,
	script text,
	userid text,
	created bigint,
	triggertype integer
);

create table eventtriggers (
	id integer,
	customerid integer,
	type integer,
	eventrunnerid integer,
	userid text,
	created bigint
);

create table flowobjects (
	customerid integer,
	id integer,
	name text,
	descr text,
	type integer,
	value text,
	negate boolean
);

create table forensicsreports (
	customerid integer,
	name text,
	tablequery text,
	reporttablesortfield text,
	graphquery text,
	graphkeyfield text,
	graphvaluefield text,
	graphtimefield text
);

create table fwevent (
	customerid integer,
	id integer,
	display text
);

create table fwextcode (
	customerid integer,
	id integer,
	display text
);

create table fwextcodestoappids (
	id integer,
	display text
);

create table geoips (
	startip text,
	endip text,
	iso text,
	region text,
	lat numeric,
	longd numeric
);

create table gigastors (
	url text,
	settings text
);

create table integrations (
	id integer,
	name text,
	type text,
	target text,
	torun text,
	inputfields text
);

create table interfacealertsettings (
	id integer,
	settings text
);

create table interfacefilters (
	id integer,
	added bigint,
	addedby text,
	displayname text,
	settings text
);

create table loadedarchives (
	serverid text,
	userid text,
	filename text,
	loaded bigint,
	size bigint,
	memoryname text
);

create table netflowignores (
	version integer,
	ip bigint
);

create table networkaudits (
	name text,
	settings text,
	latestresults text
);

create table profilers (
	customerid integer,
	id integer,
	rank integer,
	name text,
	descr text,
	alertentry boolean,
	alertexit boolean
);

create table profilerstoentryprofiles (
	customerid integer,
	profilerid integer,
	entryprofileid integer,
	rank integer
);

create table profilerstoallowedprofiles (
	customerid integer,
	profilerid integer,
	allowedprofileid integer,
	rank integer
);

create table queryfielderservers (
	id serial,
	added bigint,
	addedby text,
	params text
);

-- receiver ports (ROS.loadReceivers creates the same table when missing)
create table receivers (
	port text not null,
	porttype text not null,
	settings text,
	customerid int default 0,
	running boolean default true,
	primary key (port, porttype)
);

create table reportlinks (
	url text,
	display text,
	popout boolean
);

create table reportnameoverrides (
	reportname text,
	alias text,
	groupname text,
	description text,
	displayorder integer
);

create table savedreportdata (
	id serial,
	userid text,
	runtime bigint,
	duration bigint,
	sourcetype text,
	outputtype text,
	reportname text,
	request text,
	data text
);

create table savedreports (
	id serial,
	name text,
	description text,
	userid text,
	created bigint,
	filter text,
	appliedfilter text,
	public integer default 0,
	source text
);

create table serversubnets (
	customerid integer,
	id bigint,
	subnetaddress numeric,
	subnetmask numeric
);

create table serversubnetport (
	customerid integer,
	serversubnetid bigint,
	port text,
	description text
);

create table snmppollerclasses (
	pollerclass text
);
insert into snmppollerclasses (pollerclass) values ('ros.snmpprobes.CiscoProbes'), ('ros.snmpprobes.Linux_2_6_32_FC65_Probe'),
	('ros.snmpprobes.CSNMP_Probe_NetGear_M4100_1_3_6_1_4_1_4526_100_11_16'), ('ros.snmpprobes.CSNMP_Probe_SG200_1_3_6_1_4_1_9_6_1_88_26_1'),
	('ros.snmpprobes.CSNMP_Probe_viptela_1_3_6_1_4_1_41916_3_2_5');

create table snmppollerclassesforsysoid (
	sysoid text,
	pollerclass text
);

create table sqlreports (
	id serial,
	created bigint,
	userid text,
	name text,
	query text
);

create table standardapplications (
	customerid integer,
	portprotocol integer,
	name text
);

create table stats (
	customerid integer,
	statnameid integer,
	stattypeid integer,
	mintime bigint,
	minvalue bigint,
	firstseen bigint,
	value bigint,
	maxtime bigint,
	maxvalue bigint,
	checkperiod bigint
);

create table stresstestresults (
	description text,
	firstseen bigint,
	duration bigint,
	devices integer,
	flows integer,
	iterations integer,
	runperiod bigint,
	dbdrops bigint,
	receiverdrops bigint,
	results text
);

create table summaryfpr (
	device numeric,
	server numeric,
	port integer,
	firstseen bigint,
	min bigint,
	avg bigint,
	max bigint,
	clients bigint,
	flows bigint
);

create table summaryevents (
	customerid integer,
	device numeric,
	firstseen bigint,
	category text,
	eventcount bigint
);

create table systemhealthminute (
	firstseen bigint,
	type text,
	value bigint,
	device numeric
);

create table syslogprocessors (
	id integer,
	type integer,
	name text,
	description text,
	testdata text,
	pattern text,
	tolowercase boolean,
	customerid integer,
	fieldsjsa text
);

create table syslogprocessorsdefault (
	id integer,
	customerid integer,
	rank integer
);

create table trafficgroups (
	id integer,
	name text,
	description text,
	natted boolean,
	created bigint,
	userid text
);

create table trafficgroupsdeployed (
	id integer,
	device numeric,
	created bigint,
	ifindex integer
);

create table trafficgroupsubnets (
	id integer,
	startip numeric,
	endip numeric
);

create table whitelist (
	address numeric,
	mask numeric,
	firstseen bigint,
	username text,
	reason text
);

-- indexes the frequent lookups use
create index users_email on users (email);
create index userevents_eventtime on userevents (eventtime);
create index customersettings_customerid on customersettings (customerid);
create index deviceinterfaces_device on deviceinterfaces (device, ifindex);
