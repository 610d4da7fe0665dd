// Stand-in for the platform: where an account's users come from.
package kd.bos.dc.mc.tenant;

public enum AccountType {
    ThridParty
}
