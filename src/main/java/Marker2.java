// Marker type used only by the package-private ViewState constructor.

class Marker2 { }
