/**
 * Maps any object to an integer score.
 */
public interface Scorer {
  int score(Object object);
}
