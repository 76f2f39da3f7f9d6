/**
 * Callback that receives a selected position as an int.
 */
public interface IndexListener {
	void onIndexSelected(int index);
}
