package de.dorlevex.firststeps;

public class FirstSteps {

  /**
   * Start the First Steps application.
   */
  public static void main(String[] args) {
    // The frame sizes and centers itself in its constructor, so it is shown directly.
    FirstStepsFrame frame = new FirstStepsFrame();
    frame.setVisible(true);
  }
}
