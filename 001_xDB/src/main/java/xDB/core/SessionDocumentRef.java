package xDB.core;

public final class SessionDocumentRef extends AbstractSessionItem {
  private final Session2 session;
  private final String name;

  /**
   * Creates a SessionDocumentRef to the entry with the given name.
   *
   * @param session the session
   * @param name    name of the entry to reference
   */
  public SessionDocumentRef(Session2 session, String name) {
    this.session = session;
    this.name = name;
  }

  @Override
  public Session2 getSession() {
    return session;
  }

  public String getName() {
    return name;
  }

  @Override
  public ElementNode getRootElement() {
    // The element is looked up again on every call, so the result reflects the registry at that
    // moment.
    return session.getDatabase().getRegistry().findElement(name);
  }

  public boolean isAdministrator() {
    // A null name is never the administrator. If the setting is absent, the name cannot match.
    String adminName = Config.getString("com.minetra.core.administrator");
    return (name != null && name.equals(adminName));
  }
}
