package nordetia.iface;

/**
 * Registrierung und Deregistrierung von IDefaultConfigurable Objekten
 */
public interface IPersistenceManager<ID> {

	public boolean registerConfigureable(ID id, IDefaultConfigurable configurable);
			
	public boolean unregisterConfigureable(ID id);	
}
