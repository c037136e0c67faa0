/*
 * Adds a slogan to NewPassion; the copy constructor lets the base class copy the inherited fields,
 * then copies the slogan.
 */
package zallenix.android.REST.representations.passions;

public class NewPassionModel extends NewPassion {

    public NewPassionModel() {
	}

    public NewPassionModel(NewPassionModel newPassionModel) {
        super(newPassionModel);
        this.slogan = newPassionModel.slogan;
    }

	public static final long serialVersionUID = 0L;


	public String slogan;
}
