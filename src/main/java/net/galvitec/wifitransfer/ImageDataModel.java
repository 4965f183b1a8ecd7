package net.galvitec.wifitransfer;

class ImageDataModel {

    private String path;
    private String name;

    /**
     * Takes the name before the path; both are stored as given, with no null check.
     */
    ImageDataModel(final String name, final String path) {
        this.name = name;
        this.path = path;
    }

    /**
     * Retrieve the path of the image.
     * @return The path.
     */
    String getPath() {
        return path;
    }

    /**
     * Retrieve the name of the image.
     * @return The name.
     */
    public String getName() {
        return name;
    }
}
