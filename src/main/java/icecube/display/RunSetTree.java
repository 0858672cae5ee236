package icecube.display;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class RunSetTree
    extends JPanel
    implements TreeSelectionListener, Runnable
{
    private JTree tree;
    private DefaultTreeModel treeModel;
    private SourceList specifierFactory = new SourceList(false);
    private RunSetTreeNode rootNode;
    /**
     * A 10 point version of the default text field font, used for the cell labels.
     */
    private Font smallFont = (new JTextField()).getFont().deriveFont(10f);
    private boolean firstRunSet = true;
    private boolean showSyncSources = true;
    private Thread treeThread = null;
    private boolean abortFlag = false;
    private Runnable sourceListChangeHandler = null;

    public RunSetTree(boolean showSyncSources, Runnable sourceListChangeHandler)
    {
	this.showSyncSources = showSyncSources;
        this.sourceListChangeHandler = sourceListChangeHandler;

        //Create the nodes.
        createWindowAndGUI();

	// Start thread to update tree.
	this.treeThread = new Thread(this, "RunSetTree");
	// The thread starts only after the tree and model exist, because run() uses both.
	this.treeThread.start();
    }
    
    private void createWindowAndGUI()
    {
	this.setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();

	// The constructor builds Swing components, so it must be called on the event dispatch thread.
	if (!EventQueue.isDispatchThread()) 
	    throw(new Error("Not event dispatch thread."));

	rootNode = new RunSetTreeNode("All data windows", null);
	tree = new JTree(rootNode);
	tree.setRootVisible(false);
	tree.setShowsRootHandles(true);
	tree.setFocusable(false);
	
	treeModel = (DefaultTreeModel)tree.getModel();

	// Make needed tree nodes.
	fillTree();
	
	
	tree.getSelectionModel().setSelectionMode(
	    TreeSelectionModel.SINGLE_TREE_SELECTION);
	// A click never expands or collapses a node, because a click is used to toggle its checkbox
	// through selection.
	tree.setToggleClickCount(1000);
	expandAll(true);
		
	tree.addTreeSelectionListener(this);
	
	    
	// Use a dashed checkbox as the cell renderer.
	DashedCheckBox dashedCheckBox = new DashedCheckBox();
	dashedCheckBox.setFont(this.smallFont);
	dashedCheckBox.setBackground(tree.getBackground());
	tree.setCellRenderer(dashedCheckBox);
	
	// Add scrolling pane for tree.
	JScrollPane treeView = new JScrollPane(tree);

        //Add the scroll pane to this panel.
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.weighty = 1.0;
	this.add(treeView, c);
    }
    private void fillTree()
    {
	Iterator it = DOMDisplay.runSets.iterator();

	// Loop over run sets.
	while (it.hasNext()) {
	    RunSet runSet = (RunSet) it.next();
	    String text = runSet.frame.getTitle();
	    SourceList.Specifier specifier =
		this.specifierFactory.newSpecifier(runSet, null, null);
	    // An existing node keeps its children and check state, and only its label is refreshed.
	    RunSetTreeNode runSetNode = this.find(specifier);
	    
	    // Search for this run set in the tree. 
	    // If not found, insert new run set node in the tree.
	    if (runSetNode == null) {
		runSetNode = new RunSetTreeNode(text, specifier);
		treeModel.insertNodeInto(
		    runSetNode, rootNode, rootNode.getChildCount());
	    }

	    // Just update it's label.
	    else {
		if (!text.equals(runSetNode.text)) {
		    runSetNode.text = text;
		    treeModel.nodeChanged(runSetNode);
		}
	    }

	    fillRunSetNode(runSet, runSetNode);
	}
    }
    private void fillRunSetNode(RunSet runSet, RunSetTreeNode runSetNode)
    {
	
	// Loop over runInfo objects for this run set.
	Iterator runInfoIterator = runSet.runInfoList.iterator();
	while (runInfoIterator.hasNext()) {
	    RunInfo runInfo = (RunInfo) runInfoIterator.next();
	    String text = runInfo.runName;
	    SourceList.Specifier specifier =
		this.specifierFactory.newSpecifier(runSet, runInfo, null);
	    RunSetTreeNode runInfoNode = this.find(specifier);
	    
	    // Search for this run node in the tree.
	    // If not found, insert new node based on this run.
	    if (runInfoNode == null) {
		runInfoNode = new RunSetTreeNode(text, specifier);

		// If run set is checked, then check this run.
		if (runSetNode.isChecked)
		    runInfoNode.isChecked = true;

		this.treeModel.insertNodeInto(
		    runInfoNode, runSetNode, runSetNode.getChildCount());
	    }
	    // Just update it's label.
	    else {
		if (!text.equals(runInfoNode.text)) {
		    runInfoNode.text = text;
		    treeModel.nodeChanged(runInfoNode);
		}
	    }

	    // Loop over sync boards for this run.
	    Iterator syncMBIDIterator = runInfo.syncMBIDs.iterator();
	    while (syncMBIDIterator.hasNext()) {
		Long syncMBID = (Long) syncMBIDIterator.next();
		
		// Skip "true" sync boards.
		if (ReferenceBoards.isSyncBoard(syncMBID.longValue()))
		    continue;
	    
		// Ignore special syncMBID of zero.
		if (syncMBID.longValue() == 0)
		    continue;
	    
		// Don't show any sync data sources if instructed to.
		if (!this.showSyncSources)
		    continue;

		specifier = 
		    this.specifierFactory.newSpecifier(runSet, runInfo, syncMBID);
		RunSetTreeNode syncMBIDNode = this.find(specifier);
	    
		// Search for this syncMBID node in the tree.
		// If not found, insert new node based on this syncMBID.
		if (syncMBIDNode == null) {
		    
		    // Get nickname for this string.
		    text = null;
		    if (DOMDisplay.domNames != null) {
			
			// Get string for label from domNames.
			// First try position,
			// then domID,
			// finally use the hex string for the mbid.
			text = DOMDisplay.domNames.position(syncMBID);
			if (text == null) text =
					      DOMDisplay.domNames.domID(syncMBID);

			// If position or domID were successfully retrieved,
			// add the DOM nickname, if any.
			if (text != null) {
			    String nickname =
				DOMDisplay.domNames.nickname(syncMBID);

			    if (nickname != null) {
				// For example, a position of "P" and a nickname of "N" give the label "P-N
				// flashing".
				text = text + "-" + nickname;
			    }
			}
		    }
		    // The fallback applies when domNames is null or has neither a position nor a domID.
		    if (text == null) {
			text = DOMNames.longToString(syncMBID);
		    }
		    
		    text += " flashing";

		    syncMBIDNode = new RunSetTreeNode(text, specifier);
		    
		    // If parent node is checked, then check this node.
		    if (runInfoNode.isChecked)
			syncMBIDNode.isChecked = true;

		    treeModel.insertNodeInto(syncMBIDNode, runInfoNode, 
					     runInfoNode.getChildCount());
		}
	    }
	}
    }

    public void setCheckBoxes(SourceList sourceList)
    {
	// Check run sets for new run sets that are not yet in tree.

	Iterator it = sourceList.iterator();
	while (it.hasNext()) {
	    SourceList.Specifier specifier = (SourceList.Specifier)it.next();


	    // Search for this run from the run set in this data source.
	    boolean runSetFound = false;
	    Enumeration enumeration = rootNode.children();
	    while (enumeration.hasMoreElements()) {
		RunSetTreeNode runSetNode = (RunSetTreeNode)enumeration.nextElement();
		// Only the run set is compared here, so a run set missing from the tree gets a node with
		// all of its runs before the checks are applied.
		if (runSetNode.specifier.runSet.equals(specifier.runSet))
		    runSetFound = true;
	    }

	    // Create node for this new run set.
	    if (!runSetFound) {
		RunSet newRunSet = specifier.runSet;
		String text = newRunSet.frame.getTitle();
		SourceList.Specifier newSpecifier =
		    this.specifierFactory.newSpecifier(newRunSet, null, null);
		RunSetTreeNode newRunSetNode =
		    new RunSetTreeNode(text, newSpecifier);
		this.treeModel.insertNodeInto(newRunSetNode, rootNode, 
					      rootNode.getChildCount());
		fillRunSetNode(newRunSet, newRunSetNode);
	    }


	}


	// Loop over all nodes in tree and update checkboxes.
	Enumeration enumeration = this.rootNode.children();
	while (enumeration.hasMoreElements()) {
	    RunSetTreeNode runSetNode = 
		(RunSetTreeNode)enumeration.nextElement();


	    // If run set is in data source then check this node.
	    if (sourceList.contains(runSetNode.specifier)) {
		// setChecked(true) has already checked every descendant, so they are skipped.
		runSetNode.setChecked(true);
		continue;
	    }
	    
	    // Otherwise uncheck this node.
	    else {
		// Unchecking pushes false down to every descendant, and the loop below then re-checks each
		// one on its own.
		runSetNode.setChecked(false);
	    }
	    
	    // Loop over run infos in this run set.
	    Enumeration runInfoEnum = runSetNode.children();
	    while (runInfoEnum.hasMoreElements()) {
		RunSetTreeNode runInfoNode = 
		    (RunSetTreeNode)runInfoEnum.nextElement();
		
		// If run info is in data source then check this node.
		if (sourceList.contains(runInfoNode.specifier)) {
		    runInfoNode.setChecked(true);
		    continue;
		}

		// Otherwise uncheck this node.
		else {
		    runInfoNode.setChecked(false);
		}
		
		// Loop over syncMBID info for this run info.
		Enumeration syncMBIDEnum = runInfoNode.children();
		while (syncMBIDEnum.hasMoreElements()) {
		    RunSetTreeNode syncMBIDNode = 
			(RunSetTreeNode)syncMBIDEnum.nextElement();

		    // Check or uncheck this node dependant on its presence
		    // in the data source.
		    syncMBIDNode.setChecked(
			sourceList.contains(syncMBIDNode.specifier));
		}
	    }

	}

    }
    /**
     * Searches the run set, run and sync levels in that order and returns the first node whose
     * specifier equals the given one, or null.
     */
    private RunSetTreeNode find(SourceList.Specifier specifier)
    {

	// Loop over all nodes in tree and check identity with spec.
	Enumeration enumeration = this.rootNode.children();
	while (enumeration.hasMoreElements()) {
	    RunSetTreeNode runSetNode = 
		(RunSetTreeNode)enumeration.nextElement();
	    if (runSetNode.specifier.equals(specifier))
		return runSetNode;

	    // Loop over RunSetTreeNode children.
	    Enumeration runInfoEnum = runSetNode.children();
	    while (runInfoEnum.hasMoreElements()) {
		RunSetTreeNode specifierNode = 
		    (RunSetTreeNode)runInfoEnum.nextElement();
		if (specifierNode.specifier.equals(specifier))
		    return specifierNode;

		// Loop over syncMBID info for this run info.
		Enumeration syncMBIDEnum = specifierNode.children();
		while (syncMBIDEnum.hasMoreElements()) {
		    RunSetTreeNode syncMBIDNode = 
			(RunSetTreeNode)syncMBIDEnum.nextElement();

		    if (syncMBIDNode.specifier.equals(specifier))
			return syncMBIDNode;
		}
	    }
	}
	return null;
    }

    private void removeDeadNodes()
    {
	ArrayList deadNodeList = new ArrayList();
	boolean checkedNodesRemoved = false;
	

	// Loop over tree.
	// Collect dead nodes so as not to disturb loop.

	// Loop over RunSetTreeNode children.
	Enumeration enumeration = rootNode.children();
	while (enumeration.hasMoreElements()) {
	    RunSetTreeNode runSetNode = (RunSetTreeNode)enumeration.nextElement();
	    SourceList.Specifier specifier = runSetNode.specifier;
	    
	    // Check run set.
	    if (!DOMDisplay.runSets.contains(specifier.runSet) &&
                    !runSetNode.scanForCheckedDescendents()) {
		deadNodeList.add(runSetNode);
		continue;
	    }

	    // Loop over RunInfoTreeNode children of this run set node.
	    Enumeration runInfoEnum = runSetNode.children();
	    while (runInfoEnum.hasMoreElements()) {
		RunSetTreeNode specifierNode = 
		    (RunSetTreeNode)runInfoEnum.nextElement();
		
		// Check run info.
		SourceList.Specifier runInfoSpecifier = specifierNode.specifier;
		RunSet runSet = runInfoSpecifier.runSet;
		if (!runSet.runInfoList.contains(runInfoSpecifier.runInfo)) {
		    deadNodeList.add(specifierNode);
		    // Dropping a checked run means the client's source list has changed, so the handler
		    // must be run afterwards.
		    if (specifierNode.scanForCheckedDescendents())
			checkedNodesRemoved = true;
		}
	    }
	}
 
	// Remove dead nodes.
	Iterator it = deadNodeList.iterator();
	while (it.hasNext()) {
	    RunSetTreeNode node = (RunSetTreeNode)it.next();
	    this.treeModel.removeNodeFromParent(node);
	}

	// Notify client of sourceList changes.
	if (checkedNodesRemoved)
	    this.sourceListChangeHandler.run();
    }

    public SourceList getSourceList()
    {
	// The list is cleared before it is filled, so only the nodes that are checked now are
	// included.
	SourceList sourceList = new SourceList(!this.showSyncSources);
	sourceList.clear();
	
	// Loop over RunSetTreeNode children.
	Enumeration enumeration = rootNode.children();
	while (enumeration.hasMoreElements()) {
	    RunSetTreeNode runSetNode = (RunSetTreeNode)enumeration.nextElement();

	    // If node is checked then add the whole run set.
	    if (runSetNode.isChecked) {
		sourceList.add(runSetNode.specifier);
	    }

	    // Load from active child nodes.
	    else {
		
		// Loop over RunInfoTreeNode children of this run set node.
		Enumeration runInfoEnum = runSetNode.children();
		while (runInfoEnum.hasMoreElements()) {
		    RunSetTreeNode specifierNode = 
			(RunSetTreeNode)runInfoEnum.nextElement();
		    
		    // Load sources from this run info node if it's active.
		    if (specifierNode.isChecked) {
			sourceList.add(specifierNode.specifier);
		    }

		    // Load sources from all syncMBIDNode children if
		    // this run info node and the parent run set are inactive.
		    else {
			Enumeration syncMBIDEnum = specifierNode.children();
			while (syncMBIDEnum.hasMoreElements()) {
			    RunSetTreeNode syncMBIDNode = 
				(RunSetTreeNode)syncMBIDEnum.nextElement();
			    if (syncMBIDNode.isChecked) {
				sourceList.add(syncMBIDNode.specifier);
			    }
			}
		    }
		}
	    }
	}
    
	
	return sourceList;
    }
  

    private class RunSetTreeNode extends DefaultMutableTreeNode
    {
	
	// Class data members.
	boolean isChecked = false;
	String text = "";
	SourceList.Specifier specifier;

	public RunSetTreeNode(String text, SourceList.Specifier specifier)
	{
	    this.text = text;
	    this.specifier = specifier;
	}

	// Scan for checked child nodes.
	public boolean scanForCheckedDescendents()
	{
	    // First check myself.
	    if (this.isChecked) return true;


	    // Loop over and check children.
	    int nChildren = getChildCount();
	    for (int i = 0; i < nChildren; i++) {
		RunSetTreeNode child = (RunSetTreeNode)getChildAt(i);
		if (child.scanForCheckedDescendents()) return true;
	    }
	    return false;
	}
	
	// Set new checkbox value for this node.
	public void setChecked(boolean value)
	{

	    // Set new value for this node.
	    this.isChecked = value;
            // The null check covers a call made before the model has been assigned.
            if (treeModel != null)
                treeModel.nodeChanged(this);

	    // Notify all children.
	    int nChildren = getChildCount();
	    for (int i = 0; i < nChildren; i++) {
		RunSetTreeNode child = (RunSetTreeNode)getChildAt(i);
		child.parentChanged(this.isChecked);
	    }

	    // Notify parent.
	    RunSetTreeNode parent = (RunSetTreeNode)getParent();
	    if (parent != null)
		parent.childChanged(this.isChecked);

	}

	// Parent has changed its checkbox value.
	// Take over the parent's value.
	public void parentChanged(boolean parentChecked)
	{

	    // Set new value for this node.
	    this.isChecked = parentChecked;
            if (treeModel != null)
                treeModel.nodeChanged(this);

	    // Notify all children.
	    int nChildren = getChildCount();
	    for (int i = 0; i < nChildren; i++) {
		RunSetTreeNode child = (RunSetTreeNode)getChildAt(i);
		child.parentChanged(this.isChecked);
	    }
	}

	// Child has changed its checkbox value.
	// If child has been unchecked, then uncheck this node.
	public void childChanged(boolean childChecked)
	{
	    // A child being checked never re-checks its parent. Only unchecking propagates upward, so
	    // a checked node always has all its descendants checked.
	    if (!childChecked) this.isChecked = false;
	    
	    // Notify parent.
	    RunSetTreeNode parent = (RunSetTreeNode)getParent();
	    if (parent != null)
		parent.childChanged(this.isChecked);
            if (treeModel != null)
                treeModel.nodeChanged(this);
	}
    }

    private class DashedCheckBox extends JCheckBox 
	implements TreeCellRenderer
    {
	/**
	 * A single renderer component draws every cell, so this is set for each cell in
	 * getTreeCellRendererComponent and read in paint().
	 */
	private boolean hasCheckedDescendents;
	
	public DashedCheckBox()
	{
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
						      boolean selected, boolean expanded,
						      boolean leaf, int row, boolean hasFocus)
	{
	    
	    if (value instanceof RunSetTreeNode) {
		RunSetTreeNode node = (RunSetTreeNode)value;
		setText(node.text);
		setSelected(node.isChecked);

		// See if this node has checked descendents.
		this.hasCheckedDescendents = node.scanForCheckedDescendents();
	    }
	
	    return this;
	}
	
	public void paint(Graphics g)
	{
	    super.paint(g);
	    
	    // Draw a dash if unchecked but some descendent is checked.
	    if (!isSelected() && hasCheckedDescendents) {
		
		Dimension d = getSize();
		int h = d.height;
		g.fillRect(7, h/2, 7, 2);
	    }
	}
    }
    public void valueChanged(TreeSelectionEvent e)
    {
	RunSetTreeNode node = 
	    (RunSetTreeNode)tree.getLastSelectedPathComponent();
	    
	// This is reached when the selection is cleared just below.
	if (node == null) return;
	
	node.setChecked(!node.isChecked);
	// Clearing the selection lets a second click on the same node fire a new event. The clear
	// itself fires this method again with no selected node, and the null check returns early.
	tree.clearSelection();

	// Notify client of sourceList change.
	this.sourceListChangeHandler.run();
    }
    /**
     * Expands or collapses every path, visiting children before their parent.
     */
    private void expandAll(boolean expand)
    {
	TreeNode root = (TreeNode)tree.getModel().getRoot();
	expandAll(new TreePath(root), expand);
    }
    private void expandAll(TreePath parent, boolean expand)
    {
	TreeNode node = (TreeNode)parent.getLastPathComponent();
	if (node.getChildCount() >= 0) {
	    for (Enumeration e=node.children(); e.hasMoreElements(); ) {
		TreeNode n = (TreeNode)e.nextElement();
		TreePath path = parent.pathByAddingChild(n);
		expandAll(path, expand);
	    }
	}
	if (expand) {
	    tree.expandPath(parent);
	}
	else {
	    tree.collapsePath(parent);
	}
    }

    public void run()
    {
	while (!this.abortFlag) {

	    // Update tree.
	    try {

		// Update the tree on the event dispatch thread.
		SwingUtilities.invokeAndWait(new Runnable()
		    {
			public void run() {
			    // Stale nodes are removed before new ones are added, so find() in fillTree does
			    // not match a node that is about to go.
			    removeDeadNodes();
			    fillTree();
			}
		    });
	    }
	    catch(Exception e) {}

	    
	    // Sleep for two seconds.
	    synchronized(this) {
		try {
		    notifyAll();
		    // The wait takes the same lock as abort(), so an abort ends the two second pause at
		    // once instead of waiting it out.
		    this.wait(2000);
		}
		// Catch InterruptedException and do nothing.
		catch(InterruptedException ex) {}
	    }
	}
    }

    /**
     * Setting the flag stops run() after its current pass, and notifyAll wakes it from the wait.
     */
    public synchronized void abort()
    {
	this.abortFlag = true;
	notifyAll();
    }
}
