/*
 * Declares an import handler whose only member is a no-argument constructor calling the superclass
 * constructor.
 */
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.ImportHandler;

/**
 * Default email integration manager.
 */
public class EzcDefaultEmailIntegrationManager extends EzcCustomSuperClass implements ImportHandler{

	public EzcDefaultEmailIntegrationManager() {
		super();
	}
}
