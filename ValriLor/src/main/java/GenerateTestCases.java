/*
 * Builds a synthetic architecture model for testing and writes it to a file. main adds one system
 * to a design, then creates NUM_COMPONENTS components and as many connectors, each with two named
 * ports or roles. Those ports and roles are collected in the shared static vectors. Random pairs
 * are then drawn from those pools and attached, and each drawn pair is removed so neither is
 * reused. The design is exported in Armani form to a file whose name includes the component count.
 */
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class GenerateTestCases {
    /**
     * Connectors match components one-for-one, so each pass of the creation loop in main makes one
     * of each.
     */
    final static public int NUM_COMPONENTS = 100;
    final static public int NUM_CONNECTORS = NUM_COMPONENTS;
    final static public int PORTS_PER_COMP = 2;
    final static public int ROLES_PER_CONN = PORTS_PER_COMP;

    static public Vector _comps = new Vector(NUM_COMPONENTS);
    static public Vector _conns = new Vector(NUM_COMPONENTS);
    static public Vector _roles = new Vector(NUM_COMPONENTS * PORTS_PER_COMP);
    static public Vector _ports = new Vector(NUM_COMPONENTS * PORTS_PER_COMP);

    /**
     * Names the component "comp" plus num, e.g. comp7, while the port names p0 and p1 repeat in
     * every component. If a name exception occurs, it prints the trace and still returns the
     * component, which may be missing from the system.
     */
    static public AcmeComponent createComponent(int num, AcmeSystem sys) {
        AcmeComponent comp = null;

        String name = new StringBuffer("comp").append(num).toString();

        comp = new AcmeComponent(name);
        AcmePort port1 = new AcmePort("p0");
        AcmePort port2 = new AcmePort("p1");

        try {
            comp.addPort(port1);
            comp.addPort(port2);

            _ports.add(port1);
            _ports.add(port2);

            sys.addComponent(comp);
        } catch (AcmeIllegalNameException e) {
            e.printStackTrace();
        }

        return comp;
    }


    /**
     * Mirrors createComponent: names it "conn" plus num and adds roles r0 and r1 to _roles.
     */
    static public AcmeConnector createConnector(int num, AcmeSystem sys) {
        AcmeConnector conn = null;

        String name = new StringBuffer("conn").append(num).toString();

        conn = new AcmeConnector(name);
        AcmeRole role1 = new AcmeRole("r0");
        AcmeRole role2 = new AcmeRole("r1");

        try {
            conn.addRole(role1);
            conn.addRole(role2);

            _roles.add(role1);
            _roles.add(role2);

            sys.addConnector(conn);
        } catch (AcmeIllegalNameException e) {
            e.printStackTrace();
        }

        return conn;
    }


    public static void main(String[] args) {
        AcmeDesign des = new AcmeDesign();
        AcmeSystem sys = new AcmeSystem("testSys");

        try {
            des.addSystem(sys);
        } catch (AcmeIllegalNameException e) {
            e.printStackTrace();
        }

        // Create all components and connectors
        for (int i = 0; i < NUM_COMPONENTS; i++) {
            _comps.add(createComponent(i, sys));
            _conns.add(createConnector(i, sys));
        }

        // Weave ports and roles together
        for (int i = 0; i < NUM_COMPONENTS * PORTS_PER_COMP; i++) {
            int numRolesLeft = _roles.size();
            int numPortsLeft = _ports.size();

            int chosenRole = (int) (Math.random() * numRolesLeft);
            int chosenPort = (int) (Math.random() * numPortsLeft);

            sys.addAttachment((AcmePort) _ports.get(chosenPort), (AcmeRole) _roles.get(chosenRole));

            // Removing the pair shrinks both pools, so the next draw picks only from unattached
            // ports and roles.
            _ports.remove(chosenPort);
            _roles.remove(chosenRole);
        }

        // The Armani text is built in memory first, and its string is then written with the
        // platform default charset.
        AcmeOutputStream aos = new AcmeOutputStream();
        try {
            des.exportArmani(aos);
            aos.close();
            OutputStream os = new FileOutputStream("testSys" + NUM_COMPONENTS + ".acme");
            os.write(aos.toString().getBytes());
            os.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (AcmeException e1) {
            e1.printStackTrace();
        }

    }

}
