package flipboard.model;

/** The content guide configuration file. */
public class ConfigContentGuide {
}
