/**
 * Binary tree node holding a value and its left and right children.
 */
class TreeNode {
	TreeNode right;
	TreeNode left;
	Object value;

	TreeNode(Object v, TreeNode l, TreeNode r) {
		this.value = v;
		this.left = l;
		this.right = r;
	}

}
