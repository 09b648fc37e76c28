/*
 * Runs each query text from the resource vim-queries.txt against libraries filled with small
 * documents and their metadata, and compares the results with expected strings. The resource is
 * read whole, since the \A delimiter makes Scanner return everything, and split on lines of five
 * equals signs. So queries[i] is the i-th text in file order, and the indices given to run must
 * follow that order. Three libraries are built: vc with inventory documents, srm with two
 * documents and sd with a service directory. The last text is compiled with a local serviceUuid
 * function the test supplies.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Scanner;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * The data service's query texts (vim-queries.txt, as its code composes them), each run on
 * documents made for it in a library that is the context item, as the service runs them.
 */
public class VimQueriesTest extends XQueryTestSupport {
    /**
     * Declared on every stored root element, so the documents carry the prefixes the expected
     * strings use.
     */
    private static final String NS = " xmlns:vim25='urn:vim25' xmlns:qs='urn:vmware:queryservice'"
            + " xmlns:xlink='http://www.w3.org/1999/xlink' xmlns:drs='urn:dr0'";
    /**
     * The namespace part that recurs in every vim25 entry of queries 0, 1 and 4.
     */
    private static final String VIM = "rootElemNamespace('urn:vim25')";

    private String[] queries;

    /**
     * The assertion message is the query text up to and including its first ":)", so a failure
     * names the query by its opening comment. A text without ":)" gives indexOf -1, and
     * substring(0, 1) then keeps only the first character.
     */
    private void run(int query, MinetraLibraryIf context, Object[] variables, String... expected) {
        assertEquals(queries[query].substring(0, queries[query].indexOf(":)") + 2), Arrays.asList(expected),
                query(queries[query], context, variables));
    }

    /**
     * Varargs turn the name, value pairs into the flat array the query helper takes; vars() with
     * no arguments gives an empty one.
     */
    private static Object[] vars(Object... variables) {
        return variables;
    }

    @Test
    public void dataServiceQueries() throws Exception {
        InputStream in = getClass().getResourceAsStream("vim-queries.txt");
        // The separator is matched with \n line ends only, so every text between separators
        // becomes one query.
        queries = new Scanner(in, "UTF-8").useDelimiter("\\A").next().split("\n=====\n");
        MinetraLibraryIf vc = library("vc");
        // The trailing strings are metadata pairs. Against generation "4", query 0 leaves out
        // folder (generation 3) and si and authz (generation 1). It reports dc, host and vm
        // (created 5 or 6) as created, cluster (created 1) as edited, and gone (deleted 6) as
        // deleted, under its uri.
        store(vc, "folder", "<vim25:Folder" + NS + " qs:id='group-d1'/>", "generation", "3", "created", "1");
        store(vc, "dc", "<vim25:Datacenter" + NS + " qs:id='datacenter-2'><vim25:parent xlink:href='group-d1'/></vim25:Datacenter>",
                "generation", "5", "created", "5", "pg-{urn:vim25}permission", "5", "uri", "/vc/dc");
        store(vc, "cluster", "<vim25:ClusterComputeResource" + NS + " qs:id='domain-c7'><vim25:parent xlink:href='datacenter-2'/>"
                + "</vim25:ClusterComputeResource>", "generation", "5", "created", "1", "pg-{urn:vim25}parent", "5");
        store(vc, "host", "<vim25:HostSystem" + NS + " qs:id='host-9'><vim25:parent xlink:href='domain-c7'/></vim25:HostSystem>",
                "generation", "5", "created", "5");
        // vm has parentFolder and resourcePool instead of parent. Query 0 reports them as parent
        // and altparent. Query 4 reports resourcePool as parent and an empty altparent.
        store(vc, "vm", "<vim25:VirtualMachine" + NS + " qs:id='vm-11'><vim25:parentFolder xlink:href='group-v3'/>"
                + "<vim25:resourcePool xlink:href='resgroup-8'/><vim25:config><vim25:template>false</vim25:template>"
                + "</vim25:config></vim25:VirtualMachine>", "generation", "6", "created", "6");
        store(vc, "gone", "<vim25:HostSystem" + NS + " qs:id='host-12'/>", "generation", "6", "deleted", "6", "uri", "/vc/gone");
        store(vc, "si", "<vim25:ServiceInstance" + NS + "><vim25:content><vim25:rootFolder xlink:href='group-d1'/></vim25:content>"
                + "</vim25:ServiceInstance>", "generation", "1");
        store(vc, "authz", "<vim25:AuthorizationManager" + NS + "><vim25:privilegeList>System.View</vim25:privilegeList>"
                + "<vim25:roleList>Admin</vim25:roleList><vim25:permission>group-d1</vim25:permission>"
                + "</vim25:AuthorizationManager>", "generation", "1");
        MinetraLibraryIf srm = library("srm");
        store(srm, "root", "<drs:DrServiceInstance" + NS + " qs:id='DrServiceInstance'><drs:permission>admin</drs:permission>"
                + "</drs:DrServiceInstance>", "generation", "5", "created", "5", "uri", "/srm/root", "pg-{urn:dr0}permission", "5");
        store(srm, "site", "<drs:Site" + NS + " qs:id='site-1'><drs:parentEntity xlink:href='DrServiceInstance'/></drs:Site>",
                "generation", "6", "created", "1", "pg-{urn:dr0}parentEntity", "6");
        MinetraLibraryIf sd = library("sd");
        // Two services: query 13 returns only the one named VSPHERE-INVENTORY-SERVICE-1, and query
        // 14 returns both.
        store(sd, "directory", "<vim25:ServiceDirectory" + NS + "><vim25:service><vim25:instanceName>VSPHERE-INVENTORY-SERVICE-1"
                + "</vim25:instanceName></vim25:service><vim25:service><vim25:instanceName>OTHER</vim25:instanceName>"
                + "</vim25:service></vim25:ServiceDirectory>");

        Object[] gen = vars("generation", "4");
        run(0, vc, gen, "created[qs:id=datacenter-2](resolved[qs:id=datacenter-2],parent[xlink:href=group-d1],"
                + "altparent[xlink:href=group-d1]," + VIM + ",rootElemLocalName('Datacenter'))",
                "edited[qs:id=domain-c7](resolved[qs:id=domain-c7],parent[xlink:href=datacenter-2],"
                + "altparent[xlink:href=datacenter-2]," + VIM + ",rootElemLocalName('ClusterComputeResource'))",
                "created[qs:id=host-9](resolved[xlink:href=domain-c7],parent[xlink:href=domain-c7],"
                + "altparent[xlink:href=domain-c7]," + VIM + ",rootElemLocalName('HostSystem'))",
                "created[qs:id=vm-11](resolved[qs:id=vm-11],parent[xlink:href=group-v3],altparent[xlink:href=resgroup-8],"
                + VIM + ",rootElemLocalName('VirtualMachine'))",
                "deleted[qs:id=/vc/gone]");
        run(1, vc, vars("docpath", "/vc/host"), "created[qs:id=host-9](resolved[xlink:href=domain-c7],"
                + "parent[xlink:href=domain-c7],altparent[xlink:href=domain-c7]," + VIM + ",rootElemLocalName('HostSystem'))");
        // The ids are passed as an iterator in the order vm-11, host-9, yet the result lists
        // host-9 first.
        run(2, vc, vars("ids", Arrays.asList("vm-11", "host-9").iterator()),
                "entity[qs:id=host-9](resolved[xlink:href=domain-c7])", "entity[qs:id=vm-11](resolved[qs:id=vm-11])");
        run(3, vc, vars(), "group-d1");
        run(4, vc, gen, "created[qs:id=datacenter-2](resolved[qs:id=datacenter-2],parent[xlink:href=group-d1],"
                + "altparent[xlink:href=group-d1]," + VIM + ",rootElemLocalName('Datacenter'))",
                "edited[qs:id=domain-c7](resolved[qs:id=domain-c7],parent[xlink:href=datacenter-2],"
                + "altparent[xlink:href=datacenter-2]," + VIM + ",rootElemLocalName('ClusterComputeResource'))",
                "created[qs:id=host-9](resolved[qs:id=host-9],parent[xlink:href=domain-c7],"
                + "altparent[xlink:href=domain-c7]," + VIM + ",rootElemLocalName('HostSystem'))",
                "created[qs:id=vm-11](resolved[qs:id=vm-11],parent[xlink:href=resgroup-8],altparent,"
                + VIM + ",rootElemLocalName('VirtualMachine'))",
                "deleted[qs:id=/vc/gone]");
        run(5, vc, gen, "permissionChanged[qs:id=/vc/dc]");
        run(6, vc, vars(), "vim25:permission('group-d1')");
        run(7, srm, vars(), "drs:permission('admin')");
        run(8, vc, vars(), "vim25:privilegeList('System.View')", "vim25:roleList('Admin')");
        run(9, srm, vars(), "DrServiceInstance");
        run(10, srm, gen, "permissionChanged[qs:id=/srm/root]");
        // With an empty docPath, query 11 returns both srm documents: root (created 5) as created
        // and site (created 1) as edited. Query 12, given /srm/site, returns only site, as
        // created.
        run(11, srm, vars("generation", "4", "docPath", ""), "created[qs:id=DrServiceInstance](parent)",
                "edited[qs:id=site-1](parent[xlink:href=DrServiceInstance])");
        run(12, srm, vars("generation", "4", "docPath", "/srm/site"), "created[qs:id=site-1](parent[xlink:href=DrServiceInstance])");
        run(13, sd, vars(), "vim25:service(vim25:instanceName('VSPHERE-INVENTORY-SERVICE-1'))");
        run(14, sd, vars(), "vim25:service(vim25:instanceName('VSPHERE-INVENTORY-SERVICE-1'))",
                "vim25:service(vim25:instanceName('OTHER'))");

        // The compiler gets local:serviceUuid with zero arguments, returning "uuid-1". Query 15
        // runs on the root rather than a library, and "peer==uuid-1" shows the function's value
        // reached the result.
        MinetraXQueryCompilerIf compiler = session.createXQueryCompiler();
        compiler.setFunction(new QName(MinetraPreparedQueryIf.XQUERY_LOCAL, "serviceUuid"), 0,
                new MinetraXQueryExtensionFunctionIf() {
                    public Object[] call(Iterator<? extends MinetraXQueryValueIf>[] args) {
                        return new Object[] { "uuid-1" };
                    }
                });
        assertEquals(Arrays.asList("peer==uuid-1"), query(compiler, queries[15], root()));
    }
}
