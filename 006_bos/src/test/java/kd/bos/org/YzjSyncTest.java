/*
 * Tests organisation sync between the local org tables and the YzjServer taken from the service
 * registry, which each test connects as account eid1 named Acme. One test pushes org entities to
 * the cloud, renames one, deletes one and checks that an already linked org is not pushed twice.
 * The other imports cloud departments as local org units, builds their admin structure and fixes
 * the leaf flags. Cloud departments are found by their backslash-separated path through dept.
 */
package kd.bos.org;

import static kd.bos.org.OrgFixture.one;
import static kd.bos.org.OrgFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Services;
import kd.bos.host.YzjServer;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.OrgDuty;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgStructureEntity;
import kd.bos.org.model.OrgUnit;
import kd.bos.org.model.StatusEnum;
import kd.bos.org.utils.YzjSyncUtils;
import kd.bos.yzj.service.YzjServiceFactory;

class YzjSyncTest {
    /**
     * Reconnected in reset and read by dept.
     */
    private YzjServer server;

    @BeforeEach
    void reset() {
        OrgFixture.seed();
        server = (YzjServer) Services.get("YzjServer");
        // Full names in these tests start with Acme_, the name given here, and the expected cloud
        // paths leave it out: Acme_Sales_East maps to Sales\East.
        server.connect("eid1", "Acme", 3);
    }

    /**
     * Scans the server's department list for an exact path match. It returns null when nothing
     * matches, which the deletion check relies on.
     */
    private Map<String, Object> dept(String path) {
        for (Map<String, Object> d : server.departments()) {
            if (path.equals(d.get("department"))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Sets only the id, a duty numbered 01 and a structure carrying the underscore-separated full
     * name. The sort code reuses the id.
     */
    private static OrgEntity entity(long id, String fullname) {
        OrgDuty duty = new OrgDuty();
        duty.setNumber("01");
        OrgStructureEntity structure = new OrgStructureEntity();
        structure.setFullname(fullname);
        structure.setSortCode(id);
        OrgEntity entity = new OrgEntity();
        entity.setId(id);
        entity.setDuty(duty);
        entity.setOrgViewStru(structure);
        return entity;
    }

    @Test
    void orgsArePushedRenamedAndDeletedInTheCloud() {
        OrgEntity sales = entity(200, "Acme_Sales");
        OrgEntity east = entity(300, "Acme_Sales_East");
        // Parent and child are pushed in one call. Each entity gets its cloud department id
        // written back, and the child is also marked imported.
        assertTrue((Boolean) Services.invoke(Services.get("YzjSyncUtils"), "addYzjOrg", new Object[] {Arrays.asList(sales, east)}));
        assertEquals(dept("Sales").get("id"), sales.getYzjOrgId());
        assertEquals(dept("Sales\\East").get("id"), east.getYzjOrgId());
        assertTrue(east.isYzjImorted());

        // An empty string means the rename succeeded, and the department keeps its id.
        assertEquals("", YzjSyncUtils.updateYzjOrgName(sales.getYzjOrgId(), "Sales and Service"));
        assertEquals(sales.getYzjOrgId(), dept("Sales and Service").get("id"));

        // delYzjOrg takes local org ids, so the cloud id is first stored on org 300's structure
        // row.
        sql("UPDATE t_org_structure SET fyzjorgid = ? WHERE forgid = 300", east.getYzjOrgId());
        List<String> errors = new ArrayList<>();
        assertTrue(YzjSyncUtils.delYzjOrg(Arrays.asList(300L), errors));
        // After the rename, the child's path sits under the new parent name, and that path must
        // now be gone.
        assertNull(dept("Sales and Service\\East"));
        assertTrue(errors.isEmpty());

        // Org 200's structure row now carries a cloud id, so the push returns false and the entity
        // receives the stored id instead of a new department.
        OrgEntity again = entity(200, "Acme_Sales and Service");
        sql("UPDATE t_org_structure SET fyzjorgid = ? WHERE forgid = 200", sales.getYzjOrgId());
        assertFalse(YzjSyncUtils.addYzjOrg(Arrays.asList(again)));
        assertEquals(sales.getYzjOrgId(), again.getYzjOrgId());
    }

    @Test
    void cloudDepartmentsAreImportedAsAdministrativeOrgs() {
        // The first argument is the parent path, and an empty string makes a top-level department.
        String rd = server.addDepartment("", "R&D");
        String lab = server.addDepartment("R&D", "Lab");
        List<OrgUnit> units = new ArrayList<>();
        // Only the two departments added here are turned into units. Every other department is
        // skipped.
        for (Map<String, Object> d : YzjServiceFactory.getOrgService().getAll().getDataList()) {
            if (!rd.equals(d.get("id")) && !lab.equals(d.get("id"))) {
                continue;
            }
            OrgUnit unit = new OrgUnit();
            unit.setFyzjorgid((String) d.get("id"));
            unit.setName((String) d.get("name"));
            unit.setNumber("Y" + d.get("name"));
            unit.setEnable(EnableEnum.Enable);
            unit.setStatus(StatusEnum.Checked);
            // Parents are linked by cloud id: Lab points to R&D, and R&D gets an empty parent.
            unit.setParentYzjOrgid(lab.equals(d.get("id")) ? rd : "");
            units.add(unit);
        }
        // Adding the units gives each one its local id, which the queries below use.
        assertTrue(YzjSyncUtils.addOrgUnit(units));
        // The unit order follows the server's list, so the lab unit is picked by its cloud id.
        OrgUnit labUnit = units.get(0).getFyzjorgid().equals(lab) ? units.get(0) : units.get(1);
        assertEquals("Lab", one("SELECT fname FROM t_org_org WHERE fid = ?", labUnit.getId()));
        assertEquals(lab, one("SELECT fyzjorgid FROM t_org_org WHERE fid = ?", labUnit.getId()));
        assertTrue(YzjSyncUtils.addAdminOrgStructure(units));
        // After the admin structure is added, two structure rows are expected for the lab org.
        assertEquals("2", one("SELECT COUNT(*) FROM t_org_structure WHERE forgid = ?", labUnit.getId()));
        // Given R&D's cloud id, its view 1 row is marked as not a leaf, while Lab keeps leaf flag
        // 1.
        YzjSyncUtils.updateOrgParentIsLeaf(Arrays.asList(rd));
        assertEquals("0", one("SELECT fisleaf FROM t_org_structure WHERE fyzjorgid = ? AND fviewid = 1", rd));
        assertEquals("1", one("SELECT fisleaf FROM t_org_structure WHERE fyzjorgid = ? AND fviewid = 1", lab));
    }
}
