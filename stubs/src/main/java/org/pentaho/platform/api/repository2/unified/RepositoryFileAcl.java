// Stand-in for the host's repository ACL: owner, inheritance and entries of user or role permissions.
package org.pentaho.platform.api.repository2.unified;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RepositoryFileAcl {
  /** Permission codes: READ 0, WRITE 1, DELETE 2, ACL_MANAGEMENT 3, ALL 4 (holds every other). */
  public static final int READ = 0, WRITE = 1, DELETE = 2, ACL_MANAGEMENT = 3, ALL = 4;
  /** Recipient types: a user or a role. */
  public static final int USER = 0, ROLE = 1;
  private final String owner;
  private final boolean entriesInheriting;
  private final List<Ace> aces;

  public RepositoryFileAcl( String owner, boolean entriesInheriting, List<Ace> aces ) {
    this.owner = owner;
    this.entriesInheriting = entriesInheriting;
    this.aces = aces == null ? new ArrayList<Ace>() : aces;
  }

  public String getOwner() {
    return owner;
  }

  public boolean isEntriesInheriting() {
    return entriesInheriting;
  }

  public List<Ace> getAces() {
    return aces;
  }

  /** Whether the owner is the user or an entry for the user or one of the roles holds the permission (or ALL). */
  public boolean grants( String user, Collection<String> roles, int permission ) {
    if ( user.equals( owner ) ) {
      return true;
    }
    for ( Ace ace : aces ) {
      boolean mine = ace.type == USER ? user.equals( ace.recipient ) : roles.contains( ace.recipient );
      if ( mine && ( ace.permissions.contains( permission ) || ace.permissions.contains( ALL ) ) ) {
        return true;
      }
    }
    return false;
  }

  public static class Ace {
    final String recipient;
    final int type;
    final Set<Integer> permissions;
    final boolean modifiable;

    public Ace( String recipient, int type, Collection<Integer> permissions, boolean modifiable ) {
      this.recipient = recipient;
      this.type = type;
      this.permissions = new LinkedHashSet<Integer>( permissions );
      this.modifiable = modifiable;
    }

    public String getRecipient() {
      return recipient;
    }

    public int getRecipientType() {
      return type;
    }

    public Set<Integer> getPermissions() {
      return permissions;
    }

    public boolean isModifiable() {
      return modifiable;
    }
  }
}
