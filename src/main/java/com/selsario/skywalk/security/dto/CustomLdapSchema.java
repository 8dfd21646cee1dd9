/*
 * Registered as the customLdapSchema bean, it keeps the base class's filters and membership
 * settings but names itself CUSTOM and sets both default search bases to empty instead of
 * ou=People and ou=Groups.
 */
package com.selsario.skywalk.security.dto;

import org.springframework.stereotype.Service;

@Service("customLdapSchema")
public class CustomLdapSchema extends LdapSchema {

    public CustomLdapSchema() {
        super();
        this.name = SCHEMA_CUSTOM;
        this.defaultUserSearchFilter = "(uid={0})";
        this.defaultUserSearchBase = "";
        this.defaultGroupSearchFilter = "(&(cn={0})(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)(objectclass=posixGroup)))";
        this.defaultGroupSearchBase = "";
        this.defaultGroupMembershipType = GROUP_MEMBERSHIP_FILTER;
        // Matches groups listing the user by DN (member, uniqueMember) or by name (memberUid)
        this.defaultGroupMembershipFilter = "(|(member={0})(uniqueMember={0})(memberUid={1}))";

        this.defaultGroupMembershipAttribute = "memberOf";
    }
}
